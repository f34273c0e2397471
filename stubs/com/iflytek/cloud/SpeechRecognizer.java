/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: the
 * recognizer of a cloud dictation service behind a microphone. It keeps its parameters and
 * whether it listens; recognition results, volume changes and errors reach the listener from
 * its caller, as they would from the service.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, Object initListener) {
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        return 0;
    }

    public void stopListening() {
        listener = null;
    }

    public boolean isListening() {
        return listener != null;
    }
}
