package com.galvitra.fadeinmobile;

/**
 * Success path: names the updated item in a snackbar, then refreshes the list.
 */
class UpdateShowUpdated implements Runnable {
    final UpdateThread thread;

    UpdateShowUpdated(UpdateThread thread) {
        this.thread = thread;
    }

    public void run() {
        DocumentUtil.showSnackbar(this.thread.fileActivity.listView, String.format("Updated '%s'", this.thread.item.name));
        this.thread.fileActivity.updateListView();
    }
}
