package com.galvitra.fadeinmobile;

import android.view.View;

/**
 * Runs on the main looper. It hides progress before alerting with the provider name, e.g. "Unable
 * to export to Dropbox."
 */
class ExportFailure implements Runnable {
    final ExportThread thread;

    ExportFailure(ExportThread exportThread) {
        this.thread = exportThread;
    }

    public void run() {
        this.thread.callback.fileActivity.progressBar.setVisibility(View.INVISIBLE);
        DocumentUtil.showAlert(this.thread.callback.activity, "Export Error", String.format("Unable to export to %s.", this.thread.callback.providerName));
    }
}
