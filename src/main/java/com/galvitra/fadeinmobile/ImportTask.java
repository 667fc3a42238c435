package com.galvitra.fadeinmobile;

import android.os.AsyncTask;

import java.io.File;

/** Handles importing a file in the background. */

@SuppressWarnings("WeakerAccess")
class ImportTask extends AsyncTask<Object, Void, Boolean> {

    /** Interface for handling task completion or error. */
    interface Callback {

        /** Handle completion of the task.
         * @param fileCopied Whether the file was copied.
         */
        void onResult(boolean fileCopied);

        /** Handle an error in completing the task. */
        void onError(Exception error);

    }

    private final Callback callback;
	private Exception error = null;

	/** Create a task to import a file. */
	ImportTask(Callback documentCallback) {
        super();
		this.callback = documentCallback;
	}

    /** Import a file to disk. */
	@Override
	protected Boolean doInBackground(Object[] args) {
        // args must be a String source path followed by a DocumentItem. Any other types throw
        // ClassCastException on the background thread.
        File sourceFile = new File((String)args[0]);
        DocumentItem item = (DocumentItem) args[1];
        try {
            return new FadeInImporter().importFile(sourceFile, item);
        } catch (Exception e) {
            error = e;
            return false;
        }
	}

    /** Call the task callback with the result of the task, or if an error occurred, call the
     * error callback with the Exception object.
     */
	@Override
	protected void onPostExecute(Boolean fileCopied) {
		// Runs on the UI thread, so the callback may update views. fileCopied is the importer's
		// result.
		super.onPostExecute(fileCopied);
		if (error != null) {
            callback.onError(error);
		} else {
            callback.onResult(fileCopied);
		}
	}

}
