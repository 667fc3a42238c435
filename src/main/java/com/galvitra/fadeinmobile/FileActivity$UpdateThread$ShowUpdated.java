package com.galvitra.fadeinmobile;

/**
 * Success path: names the updated item in a snackbar, then refreshes the list.
 */
class FileActivity$UpdateThread$ShowUpdated implements Runnable {
    final FileActivity$UpdateThread thread;

    FileActivity$UpdateThread$ShowUpdated(FileActivity$UpdateThread thread) {
        this.thread = thread;
    }

    public void run() {
        DocumentUtil.showSnackbar(this.thread.fileActivity.listView, String.format("Updated '%s'", new Object[]{this.thread.item.name}));
        this.thread.fileActivity.updateListView2();
    }
}
