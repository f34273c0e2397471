/*
 * Declares load and save, each of which returns false.
 */
package com.branolia.services;

public class ContentService {

    public boolean load() {
        return false;
    }

    public boolean save() {
        return false;
    }
}
