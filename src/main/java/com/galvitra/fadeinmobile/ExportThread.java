package com.galvitra.fadeinmobile;

import android.os.Handler;

import java.io.File;

/**
 * Moves the exported file to destinationPath on the provider, merges the destination metadata into
 * the item, then stamps its data file.
 */
class ExportThread extends Thread {
    final ExportCallback callback;
    final SourceProvider service;
    final File file;
    final Handler handler;

    ExportThread(ExportCallback callback, String name, SourceProvider service, File file, Handler handler) {
        super(name);
        this.callback = callback;
        this.service = service;
        this.file = file;
        this.handler = handler;
    }

    public void run() {
        if (this.service.moveEntry(this.file.getPath(), this.callback.destinationPath)) {
            // Metadata is read back from the destination after the move so copyFields and
            // mergeItem see the uploaded entry.
            DocumentItem destItem = this.service.getMetadata(this.callback.destinationPath);
            Reconciler syncTask = new Reconciler(this.callback.activity, this.callback.item.originName);
            syncTask.copyFields(this.callback.item, destItem);
            syncTask.mergeItem(this.callback.item, destItem);
            long now = System.currentTimeMillis();
            // exportTime gets the current clock, and timeAdjust is reset to 0 after every
            // successful export.
            this.callback.fileActivity.setDataFileTime(this.callback.item.name + ".data", "exportTime", now);
            this.callback.fileActivity.setDataFileTime(this.callback.item.name + ".data", "timeAdjust", 0L);
            // Posted only after the data file is written, so the list refresh follows the new
            // times.
            this.handler.post(new ExportSuccess(this));
        } else {
            this.handler.post(new ExportFailure(this));
        }
    }
}
