package com.galvitra.fadeinmobile;

/**
 * Alerts under the name captured before the import ran, because importFile is handed the item
 * itself.
 */
class FileActivity$UpdateThread$ImportError implements Runnable {
    final FileActivity$UpdateThread thread;
    final String val$originName;

    FileActivity$UpdateThread$ImportError(FileActivity$UpdateThread thread, String originName) {
        this.thread = thread;
        this.val$originName = originName;
    }

    public void run() {
        DocumentUtil.showAlert(this.thread.context, this.val$originName, "Unable to update: Import error.");
    }
}
