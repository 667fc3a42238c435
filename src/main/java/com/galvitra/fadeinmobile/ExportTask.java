/*
 * Runs ShareExporter.export for one DocumentItem on a background thread and reports back on the
 * main thread. An exception thrown by the export is kept in error, and onPostExecute then calls
 * exactly one of the Callback methods: onError if an exception was kept, onSuccess with the
 * exported file otherwise.
 */
package com.galvitra.fadeinmobile;

import android.os.AsyncTask;

import java.io.File;

class ExportTask extends AsyncTask<Object, Void, File>  {

    private final Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
     * the main thread.
     */
    private Exception error = null;

    ExportTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected File doInBackground(Object... params) {
        // params[0] must be a DocumentItem; anything else throws ClassCastException on the
        // background thread.
        DocumentItem entry = (DocumentItem) params[0];
        ShareExporter exporter = new ShareExporter();
        try {
            return exporter.export(entry);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (this.error != null) {
            callback.onError(this.error);
        } else {
            callback.onSuccess(file);
        }
    }

    interface Callback {
        void onSuccess(File file);
        void onError(Exception e);
    }
}
