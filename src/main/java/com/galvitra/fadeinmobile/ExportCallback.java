package com.galvitra.fadeinmobile;

import android.os.Handler;
import android.view.View;

import java.io.File;

/**
 * Gets the exported file and hands the upload to a worker thread. The progress bar stays visible
 * until that thread reports back.
 */
class ExportCallback implements ExportTask.Callback {
    final FileActivity fileActivity;
    final String providerName;
    final String destinationPath;
    final DocumentItem item;
    final FileActivity activity;

    ExportCallback(FileActivity fileActivity, final FileActivity activity, final String providerName, final String destinationPath, final DocumentItem item) {
        this.fileActivity = fileActivity;
        this.activity = activity;
        this.providerName = providerName;
        this.destinationPath = destinationPath;
        this.item = item;
    }

    @Override
    public void onError(Exception e) {
        // The progress bar is reset and the failure is shown, as for an export that produced nothing.
        this.fileActivity.progressBar.setVisibility(View.INVISIBLE);
        DocumentUtil.showAlert(this.activity, "Export Error", "Unable to export.");
    }

    @Override
    public void onSuccess(File file) {
        // A null file means the export produced nothing. That case is reported here and nothing is
        // uploaded.
        if (file != null) {
            SourceProvider service = ProviderRegistry.getInstance().getProvider(this.activity, this.providerName);
            // The handler is bound to the main looper so the posted results can touch views.
            new ExportThread(this, "doExport", service, file, new Handler(this.fileActivity.getMainLooper())).start();
            return;
        }
        this.fileActivity.progressBar.setVisibility(View.INVISIBLE);
        DocumentUtil.showAlert(this.activity, "Export Error", "Unable to export.");
    }
}
