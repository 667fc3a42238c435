package com.galvitra.fadeinmobile;

import android.view.View;

/**
 * Posted through the thread's handler and run whether or not the copy succeeded.
 */
class FileActivity$UpdateThread$HideProgress implements Runnable {
    final FileActivity$UpdateThread thread;

    FileActivity$UpdateThread$HideProgress(final FileActivity$UpdateThread thread) {
        this.thread = thread;
    }

    public void run() {
        this.thread.fileActivity.progressBar.setVisibility(View.INVISIBLE);
    }
}
