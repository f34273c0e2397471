/*
 * Static upload and download each return false without reading their argument. doSynch starts a
 * background thread that asks a new DocumentService for its pending documents and then returns
 * whether or not any exist.
 */
package com.branolia.services;

import com.branolia.domain.DocumentBean;

import java.util.ArrayList;

public class CloudService {

    public static boolean upload(DocumentBean doc) {
        return false;
    }

    public static boolean download(DocumentBean doc) {
        return false;
    }

    public void doSynch() {
        (new SynchThread()).start();
    }

    private class SynchThread extends Thread {

        @Override
        public void run() {
            DocumentService _service = new DocumentService();
            ArrayList<DocumentBean> tasks = _service.getTasks();

            if(tasks == null || tasks.isEmpty())
                return;
        }
    }
}
