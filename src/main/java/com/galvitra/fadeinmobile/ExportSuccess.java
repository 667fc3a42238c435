package com.galvitra.fadeinmobile;

import android.view.View;

/**
 * Runs on the main looper and confirms with item name and provider, e.g. "Exported 'Draft' to
 * Dropbox". It then hides progress and refreshes the list.
 */
class ExportSuccess implements Runnable {
    final ExportThread thread;

    ExportSuccess(ExportThread thread) {
        this.thread = thread;
    }

    public void run() {
        DocumentUtil.showSnackbar(this.thread.callback.fileActivity.listView, String.format("Exported '%s' to %s", this.thread.callback.item.name, this.thread.callback.providerName));
        this.thread.callback.fileActivity.progressBar.setVisibility(View.INVISIBLE);
        this.thread.callback.fileActivity.updateListView();
    }
}
