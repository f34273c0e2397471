/*
 * Document and task operations that keep no state and ignore their arguments: every save, update
 * and remove returns false, and both lookups return null.
 */
package com.branolia.services;

import com.branolia.domain.DocumentBean;

import java.util.ArrayList;

public class DocumentService {

    public boolean saveDocument(DocumentBean doc) {
        return false;
    }

    public boolean removeDocument(String docId) {
        return false;
    }

    public boolean saveTask(DocumentBean doc) {
        return false;
    }

    public boolean updateTask(DocumentBean doc) { return false; }

    public DocumentBean getTask(String docId) {
        return null;
    }

    public boolean removeTask(String docId) { return false; }

    /**
     * Callers must check for null here rather than expecting an empty list.
     */
    public ArrayList<DocumentBean> getTasks() { return null; }
}
