package com.galvitra.fadeinmobile;

/**
 * Alerts under the name captured before the import ran, because importFile is handed the item
 * itself.
 */
class UpdateImportError implements Runnable {
    final UpdateThread thread;
    final String originName;

    UpdateImportError(UpdateThread thread, String originName) {
        this.thread = thread;
        this.originName = originName;
    }

    public void run() {
        DocumentUtil.showAlert(this.thread.context, this.originName, "Unable to update: Import error.");
    }
}
