package com.dranelix.LaguJudikaOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the listener on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
