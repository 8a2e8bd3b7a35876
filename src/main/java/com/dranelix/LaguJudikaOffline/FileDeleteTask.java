package com.dranelix.LaguJudikaOffline;

import android.os.AsyncTask;

// SKELETON: to be written (issue 6)
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
