package com.renrofen.sholawatnabilengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread,
 * whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean didDelete);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... pathnames) {
        boolean didDelete = true;
        for (String pathname : pathnames) {
            didDelete &= new File(pathname).delete();
        }
        return didDelete;
    }

    @Override
    protected void onPostExecute(Boolean didDelete) {
        if (this.callback != null) {
            this.callback.onDeleteFinished(didDelete);
        }
    }
}
