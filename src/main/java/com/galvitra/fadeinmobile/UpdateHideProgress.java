package com.galvitra.fadeinmobile;

import android.view.View;

/**
 * Posted through the thread's handler and run whether or not the copy succeeded.
 */
class UpdateHideProgress implements Runnable {
    final UpdateThread thread;

    UpdateHideProgress(final UpdateThread thread) {
        this.thread = thread;
    }

    public void run() {
        this.thread.fileActivity.progressBar.setVisibility(View.INVISIBLE);
    }
}
