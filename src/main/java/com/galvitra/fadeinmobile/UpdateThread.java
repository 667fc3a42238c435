package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Refreshes one document in the background: copies its source into tempDir, imports it into item,
 * then reports through handler.
 */
class UpdateThread extends Thread {
    final FileActivity fileActivity;
    final DocumentItem item;
    final SourceProvider provider;
    final Handler handler;
    final Context context;
    final Activity activity;

    UpdateThread(final FileActivity fileActivity, String name, final DocumentItem item, final SourceProvider provider, final Handler handler, final Context context, final Activity activity) {
        super(name);
        this.fileActivity = fileActivity;
        this.item = item;
        this.provider = provider;
        this.handler = handler;
        this.context = context;
        this.activity = activity;
    }

    public void run() {
        // The temporary copy is named after the item, so "Draft" becomes "Draft.fadein" in
        // tempDir.
        File localFile = new File(AppState.getInstance().tempDir, item.name + ".fadein");
        // Captured before the import so the error alert can use the name as it was.
        String originName = item.name;
        boolean createTempFile = provider.copyEntry(item.previewName, localFile.getPath());
        // The progress bar hides once the copy ends, whatever its result.
        this.handler.post(new UpdateHideProgress(this));
        if (createTempFile) {
            FadeInImporter fadeInImporter = new FadeInImporter();
            String error;
            if (fadeInImporter.importFile(localFile, item)) {
                // Both times go into "<name>.data" only after a successful import. sourceTime is
                // the remote modified time and importTime is the local clock.
                DocumentItem sourceItem = this.provider.getMetadata(this.item.previewName);
                fileActivity.setDataFileTime(this.item.name + ".data", "sourceTime", sourceItem.modifiedTime);
                fileActivity.setDataFileTime(this.item.name + ".data", "importTime", System.currentTimeMillis());
                this.handler.post(new UpdateShowUpdated(this));
            } else {
                error = "Import error";
                Logger.error("FileActivity", "Unable to update: " + error + ".");
                this.handler.post(new UpdateImportError(this, originName));
            }
        } else {
            String error = "Download error";
            Logger.error("FileActivity", "Unable to update: " + error + ".");
            // The temp directory is cleared only when the download fails.
            DocumentUtil.clearTempDir();
            this.handler.post(new UpdateDownloadError(this));
        }
    }
}
