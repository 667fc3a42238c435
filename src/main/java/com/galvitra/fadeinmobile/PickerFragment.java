package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitra.fadeinmobilefree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists entries from one SourceProvider. Folders are entries whose `selected` flag is set. Only
 * .fadein files can be imported. Rows show the sync status that Reconciler derives from pending
 * local items.
 */
public class PickerFragment extends b5.b_2<DocumentEntry> {

    private SourceProvider service;
    private Reconciler reconciler;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    boolean showProgress = false;
    private final int limit = 100;
    private boolean loadingDisabled = false;

    private ArrayList<String> importExtensions;

    /**
     * isListed compares these against the lowercased previewName, so every entry here must stay
     * lowercase.
     */
    public PickerFragment() {
        importExtensions = new ArrayList<String>();
        importExtensions.add(".fadein");
        importExtensions.add(".fdx");
        importExtensions.add(".fountain");
        importExtensions.add(".html");
        importExtensions.add(".txt");
    }

    /**
     * False with no current entry, or when its decoded path is empty, "/", the provider root, or
     * equal to its own parent path. A top level whose parent resolves to itself therefore also
     * counts as unable to go up.
     */
    private boolean canGoUp() {
        boolean v = false;
        if (l0 != null) {
            String path = Uri.decode(p(l0));

            v = !path.isEmpty() &&
                    !path.equals("/") && !path.equals(Uri.decode(p(b()))) &&
                    !path.equals(Uri.decode(p(w(l0))));
        }

        return v;
    }

    @Override
    public boolean A2(View v, b5.b_2<DocumentEntry>.e_2 vh) {
        // In read-only mode the long click is consumed here, so the base handling never runs.
        if (!((PickerActivity)L1()).isReadOnly()) {
            return super.A2(v, vh);
        }

        return true;
    }

    @Override
    public View P0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.P0(inflater, container, savedInstanceState);
        swipeRefresh = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::reload);
        progressBar = v.findViewById(R.id.progressBar);

        if (((PickerActivity) G()).isReadOnly()) {
            TextView filename = v.findViewById(R.id.nnf_text_filename);
            if (filename != null) {
                filename.setEnabled(false);
            }
        }

        return v;
    }

    /**
     * OK logs out of the provider and closes the activity. Cancel leaves the session as it is.
     */
    void confirmReauthorize() {
        progressBar.setVisibility((View.INVISIBLE));
        final String providerName = service.getProviderName();
        final Context context = N();

        new AlertDialog.Builder(context)
                .setTitle(String.format("%s", providerName))
                .setMessage(String.format("%s is already authorized to access your %s. Are you sure you want to reauthorize?",
                        AppState.getInstance().appFullName, providerName))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.logout(G());
                        L1().finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    @Override
    public String p(DocumentEntry f) {
        return f.previewName;
    }

    @Override
    public String m(DocumentEntry f) {
        return f.name;
    }

    /**
     * Parent entry. A non-empty summary is trusted as the parent path. Otherwise, for example,
     * "/a/b/" becomes "/a/b" and then "/a", and "/a" becomes "" and then "/".
     */
    @Override
    public DocumentEntry w(DocumentEntry f) {
        String path = f.previewName;

        if (!f.summary.isEmpty()) {
            // we already have summary
            return s(f.summary);
        }

        // The length check keeps "/" itself from being stripped to an empty string.
        if (path.length() > 1 && path.endsWith("/")) {
            // remove trailing slash
            path = path.substring(0, path.length() - 1);
        }

        final int pos = path.lastIndexOf('/');
        if (pos > -1) {
            // remove last component
            path = path.substring(0, pos);
        }
        if (path.isEmpty()) {
            // root
            path = "/";
        }

        return s(path);
    }

    /**
     * Works on a copy so reconciling never alters the listed entry. The name is made safe before
     * reconcileItem, because pending items are matched by name + ".fadein".
     */
    private void importItem(DocumentEntry fx) {
        Logger.debug("PickerFragment", "doImport(): " + fx.previewName);

        final DocumentEntry item = fx.copy();

        item.name = DocumentUtil.toSafeName(item.name);

        reconciler.reconcileItem(item);

        // The lock check comes before the type check, so a locked file gets the lock message
        // whatever its extension.
        if (!item.isUnlocked()) {
            DocumentUtil.showAlert(N(), "Unable to Import",
                    String.format("Cannot overwrite '%s' when locked.", item.name));
            return;
        }

        // Other listed extensions are visible but rejected here.
        if (!item.previewName.endsWith(".fadein")) {
            DocumentUtil.showAlert(N(), "Unsupported File Type",
                    "Only .fadein files may be imported.");
            return;
        }

        final Activity activity = G();

        final String importMessage = item.importMessage(service.getProviderName());
        if (importMessage.isEmpty()) {
            // Nothing to report, import in background
            downloadAndImport(activity, item);
            return;
        }

        new AlertDialog.Builder(N())
                .setTitle(item.name)
                .setMessage(importMessage)
                .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndImport(activity, item);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * The visible progress bar also makes v2 ignore further taps until this finishes or fails.
     */
    private void downloadAndImport(final Activity activity, final DocumentEntry item) {
        progressBar.setVisibility(View.VISIBLE);
        final Handler uiHandler = new Handler(L1().getMainLooper());

        Thread downloadThread = new Thread("doDownloadAndImport") {
            @Override
            public void run() {
                // The temp file takes the sanitised item name, so one name always maps to one temp
                // path.
                final File file = new File(AppState.getInstance().tempDir, item.name);

                if (service.copyEntry(item.previewName, file.getPath())) {
                    Intent i = new Intent();
                    i.putExtra("downloadedPath", file.getPath());
                    i.putExtra("item", item);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
                else {
                    DocumentUtil.clearTempDir();

                    Logger.error("PickerFragment", "Unable to import: Download error.");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            DocumentUtil.showAlert(N(), item.name, "Unable to import: Download error.");
                        }
                    });
                }
            }
        };

        downloadThread.start();
    }

    @Override
    public t0.b_2<androidx.recyclerview.widget.q_2<DocumentEntry>> c() {
        return new t0.a_2<androidx.recyclerview.widget.q_2<DocumentEntry>>(L1()) {

            @Override
            public androidx.recyclerview.widget.q_2<DocumentEntry> A() {
                // Folders sort before files, then names compare case-insensitively. Content
                // equality is the same as identity: same previewName ignoring case and the same
                // folder flag. Move and remove callbacks are no-ops.
                final androidx.recyclerview.widget.r_2<DocumentEntry> comparator = new androidx.recyclerview.widget.r_2<DocumentEntry>(null) {
                    @Override
                    public int compare(DocumentEntry o1, DocumentEntry o2) {
                        final boolean o1IsFolder = PickerFragment.this.j(o1);
                        final boolean o2IsFolder = PickerFragment.this.j(o2);
                        if (o1IsFolder && !o2IsFolder) {
                            return -1;
                        } else if (o2IsFolder && !o1IsFolder) {
                            return 1;
                        } else {
                            return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
                        }
                    }

                    @Override
                    public boolean e(DocumentEntry oldItem, DocumentEntry newItem) {
                        return d(oldItem, newItem);
                    }

                    @Override
                    public boolean d(DocumentEntry item1, DocumentEntry item2) {
                        return item1.previewName.equalsIgnoreCase(item2.previewName) &&
                                PickerFragment.this.j(item1) == PickerFragment.this.j(item2);
                    }

                    @Override
                    public void b(int fromPosition, int toPosition) {}

                    @Override
                    public void a(int position, int count) {}
                };

                final androidx.recyclerview.widget.q_2<DocumentEntry> files = new androidx.recyclerview.widget.q_2<>(DocumentEntry.class, comparator, 0);

                // Each early return yields an empty but valid list, so the load still completes.
                if (loadingDisabled) {
                    return files;
                }
                if (PickerFragment.this.G() == null) {
                    return files;
                }

                if (l0 == null || service == null || PickerFragment.this.G() == null) {
                    return files;
                }

                Logger.debug("PickerFragment", "getChildren for: " + service.getProviderName());

                List<DocumentEntry> children = service.listEntries(l0.previewName);

                files.d();
                for (DocumentEntry name : children) {
                    // The provider returns every child, and only entries passing isListed are
                    // added.
                    if (isListed(name)) {
                        files.a(name);
                    }
                }
                files.e();

                return files;
            }

            @Override
            protected void n() {
                super.n();
            }

            @Override
            protected void o() {
                super.o();
                // If the current entry is missing or not a folder, fall back to the root, marked
                // as a folder.
                if (l0 == null || !PickerFragment.this.j(l0)) {
                    l0 = PickerFragment.this.b();
                    l0.selected = true;
                }

                h();
            }
        };
    }

    /**
     * The provider's parent path is stored in summary, and w() prefers it over string trimming.
     */
    @Override
    public DocumentEntry s(String string) {
        DocumentEntry entry = new DocumentEntry();
        entry.previewName = string;
        entry.summary = service.getParentPath(string);
        return entry;
    }

    /**
     * Root must have selected = true, since j() treats that flag as "is a folder".
     */
    @Override
    public DocumentEntry b() {
        DocumentEntry item = new DocumentEntry();
        item.previewName = service.getRootPath();
        item.selected = true;
        return item;
    }

    public boolean navigateUp() {
        if (canGoUp()) {
            n2();
            return true;
        }

        return false;
    }

    @Override
    public boolean j(DocumentEntry f) {
        return f.selected;
    }

    /**
     * Runs the base filter first. Folders always pass. When k0 is 0 or 2, a file also needs one of
     * importExtensions, matched case-insensitively.
     */
    protected boolean isListed(DocumentEntry f) {
        boolean v = super.s2(f);

        if (!v || j(f)) {
            return v;
        }

        if (k0 == 0 || k0 == 2) {
            String fname = f.previewName;

            v = false;
            for (String ext : importExtensions) {
                if (fname.toLowerCase().endsWith(ext)) {
                    v = true;
                    break;
                }
            }
        }

        return v;
    }

    /**
     * Fetches the new folder's metadata off the UI thread. A null result, including an empty
     * input, shows the create-folder error toast.
     */
    class CreateFolderTask extends AsyncTask<String, Void, DocumentEntry> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            u0.animate().alpha(0.0f).setDuration(100).start();
        }

        @Override
        protected DocumentEntry doInBackground(String... inputs) {
            if (inputs.length == 0) {
                return null;
            }

            String path = inputs[0];
            // This result is discarded, and only the getMetadata result decides success.
            service.getEntry(path);
            return service.getMetadata(path);
        }

        @Override
        protected void onPostExecute(DocumentEntry newEntry) {
            progressBar.setVisibility(View.INVISIBLE);
            u0.animate().alpha(1.0f).setDuration(100).start();

            if (newEntry != null) {
                m2(newEntry);
            } else {
                Toast.makeText(G(), R.string.nnf_create_folder_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A true result from createFolder is reported as an existing name and stops here. Only false
     * starts the task that fetches the new entry.
     */
    @Override
    public void h(String folder) {
        File newFolder = new File(l0.previewName, folder);

        if (service.createFolder(newFolder.getPath())) {
            // Already exist
            DocumentUtil.showSnackbar(q0(), String.format("'%s' already exists.", folder));
            return;
        }

        CreateFolderTask task = new CreateFolderTask();
        task.execute(newFolder.getPath());
    }

    /**
     * The refresh indicator is cleared at once, not when loading ends.
     */
    void reload() {
        C2(l0);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void i(t0.b_2<androidx.recyclerview.widget.q_2<DocumentEntry>> loader) {
        u0.animate().alpha(1.0f).setDuration(100).start();
        progressBar.setVisibility(View.INVISIBLE);
        super.i(loader);
    }

    /**
     * Row text comes from a reconciled copy, while the holder keeps the original item, which v2
     * later passes to importItem.
     */
    @Override
    public void d(b5.b_2<DocumentEntry>.f_2 vh, int i, DocumentEntry item) {
        if (vh instanceof b5.b_2<?>.e_2) {
            final DocumentEntry saneItem = item.copy();
            reconciler.reconcileItem(saneItem);

            final b5.b_2<DocumentEntry>.e_2 fvh = (b5.b_2<DocumentEntry>.e_2)vh;
            fvh.G.setText(saneItem.modifiedText);
            fvh.H.setText(saneItem.category);
            fvh.I = item;


            // position holds a color resource id set by applySyncStatus, and 0 means no color was
            // chosen.
            if (saneItem.position > 0) {
                int color = androidx.core.content.a_2.c(N1(), saneItem.position);
                fvh.H.setTextColor(color);
            }
        }

        super.d(vh, i, item);
        vh.B.setVisibility(View.VISIBLE);
        vh.C.setText(item.name);
    }

    /**
     * Logs in if needed, then navigates when p2 accepts the entry, else hands it to o2.
     */
    @Override
    protected void C2(final DocumentEntry fx) {
        progressBar.setVisibility(View.INVISIBLE);

        if (!service.isAuthenticated()) {
            service.login(G());
        }

        if (p2(fx)) {
            l0 = fx;
            final DocumentEntry currentEntry = (DocumentEntry)fx;
            currentEntry.selected = true;

            y0 = true;
            u0.animate().alpha(0.0f).setDuration(100).start();
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The load starts 100 ms later, matching the 100 ms fade-out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Y().e(0, null, PickerFragment.this);
                }
            }, 100);
        }
        else {
            o2(fx);
        }
    }

    /**
     * Must be called before the fragment builds its view, because q2, s and b all dereference
     * service. The Reconciler is rebuilt per provider name.
     */
    void setService(SourceProvider s) {
        service = s;
        reconciler = new Reconciler(G(), service.getProviderName());
    }

    /**
     * The URI has an empty authority and carries only the path.
     */
    @Override
    public Uri A(DocumentEntry item) {
        String path = item.previewName;
        return new Uri.Builder().authority("").path(path).build();
    }

    @Override
    protected View q2(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.my_fragment_filepicker, container, false);

        // setup ActionBar
        final Toolbar toolbar = v.findViewById(R.id.nnf_picker_toolbar);
        ((androidx.appcompat.app.e_2) L1()).O(toolbar);
        androidx.appcompat.app.a_2 ab = ((androidx.appcompat.app.e_2) L1()).G();
        if (ab != null) {
            ab.u(true);

            // Unrecognised provider names fall back to the phone icon.
            switch (service.getProviderName()) {
                case "Dropbox":
                    ab.y(R.drawable.ic_dropbox);
                    break;
                case "Google Drive":
                    ab.y(R.drawable.ic_googledrive);
                    break;
                case "OneDrive":
                    ab.y(R.drawable.ic_onedrive);
                    break;
                default:
                    ab.y(R.drawable.my_ic_phone_android_white);
                    break;
            }
        }

        return v;
    }

    /**
     * The header icon reflects whether going up is currently possible.
     */
    @Override
    public void t(b5.b_2<DocumentEntry>.g_2 vh) {
        vh.B.setText("");

        if (canGoUp()) {
            vh.C.setImageResource(R.drawable.my_ic_filepicker_up_black);
        } else {
            vh.C.setImageResource(R.drawable.my_ic_filepicker_down_black);
        }
    }

    /**
     * Ignored in read-only mode or while a download or folder task shows progress. The provider's
     * current path is set before either import or navigation.
     */
    @Override
    public void v2(View v, b5.b_2<DocumentEntry>.e_2 vh) {
        if (((PickerActivity) L1()).isReadOnly()) {
            return;
        }

        if (progressBar.getVisibility() == View.VISIBLE) {
            // Item is still proccessing
            return;
        }

        final DocumentEntry item = vh.I;

        service.setCurrentPath(p(l0));

        // Outside k0 == 3, tapping a file imports it, and folders always open through the base
        // class.
        if (k0 != 3 && !j(item)) {
            importItem(item);
        }
        else {
            // Open directory contents
            super.v2(v, vh);
        }
    }

    @Override
    public void x2(View v, b5.b_2<DocumentEntry>.g_2 vh) {
        if (canGoUp()) {
            n2();
        }
    }

    @Override
    public RecyclerView.e0_2 y(ViewGroup parent, int type) {
        View view;
        RecyclerView.e0_2 holder;

        // Type 0 is the header, type 2 the checkable file row that d() fills with status fields,
        // and anything else a directory row.
        switch (type) {
            case 0:
                view = LayoutInflater.from(G())
                        .inflate(R.layout.my_filepicker_listitem_header, parent, false);
                holder = new b5.b_2.g_2(view);
                break;
            case 2:
                view = LayoutInflater.from(G())
                        .inflate(R.layout.my_filepicker_listitem_checkable, parent, false);
                holder = new b5.b_2.e_2(view);
                break;
            default:
                view = LayoutInflater.from(G())
                        .inflate(R.layout.my_filepicker_listitem_dir, parent, false);
                holder = new b5.b_2.f_2(view);
                break;
        }

        return holder;
    }

    @Override
    public void y2(View v) {
        // In k0 == 3 a filename starting with "/" does nothing. Others are joined to the current
        // path, and a "://" result is parsed as a full URI.
        if (k0 == 3) {
            service.setCurrentPath(p(l0));

            String filename = l2();
            if (!filename.startsWith("/")) {
                final String path = b5.m_2.a(p(l0), filename);

                Uri uri;
                if (path.contains("://")) {
                    uri = Uri.parse(path);
                } else {
                    uri = A(s(path));
                }

                final Uri finalUri = uri;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Metadata is fetched off the UI thread. currentItem is stored as a
                        // reconciled copy before q0.j receives the URI.
                        DocumentEntry item = service.getMetadata(path);
                        AppState.getInstance().currentItem = item.copy();
                        reconciler.reconcileItem(AppState.getInstance().currentItem);
                        q0.j(finalUri);
                    }
                });
                thread.start();
            }
        } else {
            super.y2(v);
        }
    }

    @Override
    public void z(t0.b_2<androidx.recyclerview.widget.q_2<DocumentEntry>> loader,
                  androidx.recyclerview.widget.q_2<DocumentEntry> data) {
        progressBar.setVisibility(View.INVISIBLE);
        u0.animate().alpha(1.0f).setDuration(100).start();
        super.z(loader, data);

        // After a load, s0 shows the provider's display path for the current entry.
        if (s0 != null) {
            s0.setText(service.getEntryPath(l0));
        }
    }
}
