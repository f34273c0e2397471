/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves:
 * one recognition result, the JSON text the dictation service sends.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
