package com.galvitra.fadeinmobile;

import android.view.View;

/**
 * Runs on the main looper. It hides progress before alerting with the provider name, e.g. "Unable
 * to export to Dropbox."
 */
class FileActivity$ExportCallback$ExportThread$Failure implements Runnable {
    final FileActivity$ExportCallback$ExportThread thread;

    FileActivity$ExportCallback$ExportThread$Failure(FileActivity$ExportCallback$ExportThread exportThread) {
        this.thread = exportThread;
    }

    public void run() {
        this.thread.callback.fileActivity.progressBar.setVisibility(View.INVISIBLE);
        DocumentUtil.showAlert(this.thread.callback.val$activity, "Export Error", String.format("Unable to export to %s.", new Object[]{this.thread.callback.val$providerName}));
    }
}
