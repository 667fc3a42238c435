package com.galvitra.fadeinmobile;

/**
 * The download failed before any import, so the alert uses item.name directly.
 */
class UpdateDownloadError implements Runnable {
    final UpdateThread thread;

    UpdateDownloadError(UpdateThread thread) {
        this.thread = thread;
    }

    public void run() {
        DocumentUtil.showAlert(this.thread.activity, this.thread.item.name, "Unable to update: Download error.");
    }
}
