package com.ralronia.alkahefpaset2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback hears whether all of them went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
