/*
 * Browses a SourceProvider's folders in a file-picker list and imports tapped .fadein files.
 * getRoot and getPath build DocumentItem entries whose selected flag marks folders and whose
 * summary holds the provider's parent path. refresh sets mCurrentPath and restarts the loader,
 * whose loadInBackground lists that path through service, filters entries with isListed and sorts
 * folders before files. Each file row is bound from a copy passed through the Reconciler, so its
 * text shows sync status against pending local items. Tapping a file runs importItem, which checks
 * lock state and extension, may ask for confirmation, then downloads on a worker thread and
 * returns the local path as the activity's result.
 */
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
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment treats DocumentItem fields by role: previewName is the full provider path, name the
 * label, selected the folder flag and summary the cached parent path.
 */
public class PickerFragment extends AbstractFilePickerFragment<DocumentItem> {

    private SourceProvider service;
    private Reconciler reconciler;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * Read by refresh: when true, the progress bar is shown while a directory load runs.
     */
    boolean showProgress = false;
    private final int limit = 100;
    /**
     * When true, loadInBackground returns an empty list without calling the provider.
     */
    private boolean loadingDisabled = false;

    /**
     * Suffixes isListed accepts for files in modes 0 and 2; they are compared against the
     * lowercased path, so each entry must itself be lowercase to ever match.
     */
    private ArrayList<String> importExtensions;

    public PickerFragment() {
        importExtensions = new ArrayList<String>();
        importExtensions.add(".fadein");
        importExtensions.add(".fdx");
        importExtensions.add(".fountain");
        importExtensions.add(".html");
        importExtensions.add(".txt");
    }

    /**
     * True only when there is a current path and, once decoded, it is not empty, not "/", not the
     * provider root and not equal to its own computed parent. With root "/" and current "/Scripts"
     * all checks pass; at "/" getParent also yields "/", so it fails.
     */
    private boolean canGoUp() {
        boolean v = false;
        if (mCurrentPath != null) {
            // Both sides of each comparison go through Uri.decode, so an encoded and a plain
            // spelling of the same path compare equal.
            String path = Uri.decode(getFullPath(mCurrentPath));

            v = !path.isEmpty() &&
                    !path.equals("/") && !path.equals(Uri.decode(getFullPath(getRoot()))) &&
                    !path.equals(Uri.decode(getFullPath(getParent(mCurrentPath))));
        }

        return v;
    }

    /**
     * In read-only pickers the long press is consumed by returning true, so the base long-click
     * handling never runs.
     */
    @Override
    public boolean onLongClickCheckable(View v, AbstractFilePickerFragment<DocumentItem>.CheckableViewHolder vh) {
        if (!((PickerActivity)requireActivity()).isReadOnly()) {
            return super.onLongClickCheckable(v, vh);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefresh = v.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh reruns refresh on the current path; progress during the load is shown
        // through progressBar rather than the swipe spinner.
        swipeRefresh.setOnRefreshListener(this::reload);
        progressBar = v.findViewById(R.id.progressBar);

        // In read-only mode the filename box, when the layout has one, is disabled so no new name
        // can be typed.
        if (((PickerActivity) getActivity()).isReadOnly()) {
            TextView filename = v.findViewById(R.id.nnf_text_filename);
            if (filename != null) {
                filename.setEnabled(false);
            }
        }

        return v;
    }

    /**
     * Asks before reauthorizing: OK logs the provider out and finishes the activity, Cancel only
     * closes the dialog. Hiding the progress bar first also lets onClickCheckable accept taps
     * again.
     */
    void confirmReauthorize() {
        progressBar.setVisibility((View.INVISIBLE));
        final String providerName = service.getProviderName();
        final Context context = getContext();

        new AlertDialog.Builder(context)
                .setTitle(String.format("%s", providerName))
                .setMessage(String.format("%s is already authorized to access your %s. Are you sure you want to reauthorize?",
                        AppState.getInstance().appFullName, providerName))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.logout(getActivity());
                        requireActivity().finish();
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
     * previewName holds the entry's full provider path; canGoUp, toUri, onClickOk and the service
     * calls all build on it.
     */
    @Override
    public String getFullPath(DocumentItem f) {
        return f.previewName;
    }

    @Override
    public String getName(DocumentItem f) {
        return f.name;
    }

    /**
     * Prefers the parent path the provider cached in summary. Otherwise trims the string:
     * "/Scripts/Drafts/" loses its trailing slash, then "/Drafts", giving "/Scripts"; "/Scripts"
     * trims to "", which becomes "/". The result goes through getPath, so it gets its own summary
     * from the provider.
     */
    @Override
    public DocumentItem getParent(DocumentItem f) {
        String path = f.previewName;

        if (!f.summary.isEmpty()) {
            // we already have summary
            return getPath(f.summary);
        }

        // The length check keeps "/" itself from being trimmed to an empty string.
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

        return getPath(path);
    }

    /**
     * Works on a copy so the listed item keeps its fields; the name is made safe before
     * reconciling, so the Reconciler matches pending items against the safe name.
     */
    private void importItem(DocumentItem fx) {
        Logger.debug("PickerFragment", "doImport(): " + fx.previewName);

        final DocumentItem item = fx.copy();

        item.name = DocumentUtil.toSafeName(item.name);

        reconciler.reconcileItem(item);

        // The lock check runs after reconcileItem has set sync fields such as versionState on the
        // copy.
        if (!item.isUnlocked()) {
            DocumentUtil.showAlert(getContext(), "Unable to Import",
                    String.format("Cannot overwrite '%s' when locked.", item.name));
            return;
        }

        // Tests the lowercased full path, so "Draft.FADEIN" passes while other listed types such
        // as .fdx are refused here.
        if (!item.previewName.toLowerCase().endsWith(".fadein")) {
            DocumentUtil.showAlert(getContext(), "Unsupported File Type",
                    "Only .fadein files may be imported.");
            return;
        }

        final Activity activity = getActivity();

        // The provider-specific message decides between a silent import and a confirmation dialog;
        // both routes end in downloadAndImport with the same reconciled copy.
        final String importMessage = item.importMessage(service.getProviderName());
        if (importMessage.isEmpty()) {
            // Nothing to report, import in background
            downloadAndImport(activity, item);
            return;
        }

        new AlertDialog.Builder(getContext())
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
     * The visible progress bar also makes onClickCheckable ignore further taps until this finishes or fails.
     */
    private void downloadAndImport(final Activity activity, final DocumentItem item) {
        progressBar.setVisibility(View.VISIBLE);
        // Bound to the main looper so the failure branch can update views from the worker thread.
        final Handler uiHandler = new Handler(requireActivity().getMainLooper());

        Thread downloadThread = new Thread("doDownloadAndImport") {
            @Override
            public void run() {
                // Saved in AppState's temp directory under the safe name chosen in importItem.
                final File file = new File(AppState.getInstance().tempDir, item.name);

                // On success the downloaded path and reconciled item go back as an OK result and
                // the activity finishes, so the progress bar is not hidden on this path.
                if (service.copyEntry(item.previewName, file.getPath())) {
                    Intent i = new Intent();
                    i.putExtra("downloadedPath", file.getPath());
                    i.putExtra("item", item);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
                else {
                    // On failure the temp directory is cleared and the view work is posted to the
                    // main thread, where hiding the bar re-enables taps.
                    DocumentUtil.clearTempDir();

                    Logger.error("PickerFragment", "Unable to import: Download error.");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            DocumentUtil.showAlert(getContext(), item.name, "Unable to import: Download error.");
                        }
                    });
                }
            }
        };

        downloadThread.start();
    }

    @Override
    public androidx.loader.content.Loader<androidx.recyclerview.widget.SortedList<DocumentItem>> getLoader() {
        // A new loader is built on each call. It returns an empty list, never null, when loading
        // is disabled, the activity is gone, or there is no current path or service.
        return new androidx.loader.content.AsyncTaskLoader<androidx.recyclerview.widget.SortedList<DocumentItem>>(requireActivity()) {

            @Override
            public androidx.recyclerview.widget.SortedList<DocumentItem> loadInBackground() {
                // The callback has no adapter and only supplies ordering and identity; onMoved and
                // onInserted are no-ops so the batched adds below notify nothing. Folders sort
                // first, then names case-insensitively, e.g. folder "zeta" before file
                // "alpha.fadein".
                final androidx.recyclerview.widget.SortedListAdapterCallback<DocumentItem> comparator = new androidx.recyclerview.widget.SortedListAdapterCallback<DocumentItem>(null) {
                    @Override
                    public int compare(DocumentItem o1, DocumentItem o2) {
                        final boolean o1IsFolder = PickerFragment.this.isDir(o1);
                        final boolean o2IsFolder = PickerFragment.this.isDir(o2);
                        if (o1IsFolder && !o2IsFolder) {
                            return -1;
                        } else if (o2IsFolder && !o1IsFolder) {
                            return 1;
                        } else {
                            return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
                        }
                    }

                    // Contents count as equal whenever identity matches, so changed metadata at
                    // the same path is not treated as a change.
                    @Override
                    public boolean areContentsTheSame(DocumentItem oldItem, DocumentItem newItem) {
                        return areItemsTheSame(oldItem, newItem);
                    }

                    // Identity is the path, ignoring case, plus the folder flag, so a file and a
                    // folder at the same path stay distinct entries.
                    @Override
                    public boolean areItemsTheSame(DocumentItem item1, DocumentItem item2) {
                        return item1.previewName.equalsIgnoreCase(item2.previewName) &&
                                PickerFragment.this.isDir(item1) == PickerFragment.this.isDir(item2);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {}

                    @Override
                    public void onInserted(int position, int count) {}
                };

                final androidx.recyclerview.widget.SortedList<DocumentItem> files = new androidx.recyclerview.widget.SortedList<>(DocumentItem.class, comparator, 0);

                if (loadingDisabled) {
                    return files;
                }
                if (PickerFragment.this.getActivity() == null) {
                    return files;
                }

                if (mCurrentPath == null || service == null || PickerFragment.this.getActivity() == null) {
                    return files;
                }

                Logger.debug("PickerFragment", "getChildren for: " + service.getProviderName());

                // Runs on the loader's background thread; each returned entry is kept only if
                // isListed accepts it.
                List<DocumentItem> children = service.listEntries(mCurrentPath.previewName);

                // Batching groups the adds into one update pass.
                files.beginBatchedUpdates();
                for (DocumentItem name : children) {
                    if (isListed(name)) {
                        files.add(name);
                    }
                }
                files.endBatchedUpdates();

                return files;
            }

            @Override
            protected void onReset() {
                super.onReset();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // With no path yet, or one not flagged as a folder, loading starts from the root;
                // forceLoad then runs a fresh listing every time loading starts.
                if (mCurrentPath == null || !PickerFragment.this.isDir(mCurrentPath)) {
                    mCurrentPath = PickerFragment.this.getRoot();
                    mCurrentPath.selected = true;
                }

                forceLoad();
            }
        };
    }

    /**
     * The provider's parent path is stored in summary, and getParent() prefers it over string trimming.
     */
    @Override
    public DocumentItem getPath(String string) {
        DocumentItem entry = new DocumentItem();
        entry.previewName = string;
        entry.summary = service.getParentPath(string);
        return entry;
    }

    /**
     * Root must have selected = true, since isDir() treats that flag as "is a folder".
     */
    @Override
    public DocumentItem getRoot() {
        DocumentItem item = new DocumentItem();
        item.previewName = service.getRootPath();
        item.selected = true;
        return item;
    }

    /**
     * Returns false at the top so the caller knows nothing happened.
     */
    public boolean navigateUp() {
        if (canGoUp()) {
            goUp();
            return true;
        }

        return false;
    }

    /**
     * The selected flag doubles as the folder marker; getRoot and refresh set it on the entries
     * they navigate to, so any item reached that way counts as a folder.
     */
    @Override
    public boolean isDir(DocumentItem f) {
        return f.selected;
    }

    /**
     * Runs the base filter first. Folders always pass. When mode is 0 or 2, a file also needs one of
     * importExtensions, matched case-insensitively.
     */
    protected boolean isListed(DocumentItem f) {
        boolean v = super.isItemVisible(f);

        if (!v || isDir(f)) {
            return v;
        }

        // Other modes list every file that passes the base filter.
        if (mode == 0 || mode == 2) {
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
     * Dims the list and shows the bar, then fetches the entry and its metadata for one path in the
     * background. A non-null result is opened with goToDir; null, including when no path was
     * given, ends in an error toast.
     */
    class CreateFolderTask extends AsyncTask<String, Void, DocumentItem> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.animate().alpha(0.0f).setDuration(100).start();
        }

        @Override
        protected DocumentItem doInBackground(String... inputs) {
            if (inputs.length == 0) {
                return null;
            }

            String path = inputs[0];
            // Only the item from getMetadata is used; getEntry's return value is ignored.
            service.getEntry(path);
            return service.getMetadata(path);
        }

        @Override
        protected void onPostExecute(DocumentItem newEntry) {
            progressBar.setVisibility(View.INVISIBLE);
            recyclerView.animate().alpha(1.0f).setDuration(100).start();

            if (newEntry != null) {
                goToDir(newEntry);
            } else {
                Toast.makeText(getActivity(), R.string.nnf_create_folder_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The child path is joined with File, e.g. current "/Scripts" and "Drafts" give
     * "/Scripts/Drafts". A true result from createFolder stops with a snackbar; otherwise the task
     * fetches the folder and navigates into it.
     */
    @Override
    public void onNewFolder(String folder) {
        File newFolder = new File(mCurrentPath.previewName, folder);

        if (service.createFolder(newFolder.getPath())) {
            // Already exist
            DocumentUtil.showSnackbar(getView(), String.format("'%s' already exists.", folder));
            return;
        }

        CreateFolderTask task = new CreateFolderTask();
        task.execute(newFolder.getPath());
    }

    /**
     * The swipe spinner is cleared as soon as refresh has scheduled the load, not when the load
     * finishes.
     */
    void reload() {
        refresh(mCurrentPath);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Undoes the dimming and progress bar that refresh set up, as onLoadFinished does.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<androidx.recyclerview.widget.SortedList<DocumentItem>> loader) {
        recyclerView.animate().alpha(1.0f).setDuration(100).start();
        progressBar.setVisibility(View.INVISIBLE);
        super.onLoaderReset(loader);
    }

    /**
     * Row text comes from a reconciled copy, while the holder keeps the original item, which onClickCheckable
     * later passes to importItem.
     */
    @Override
    public void onBindViewHolder(AbstractFilePickerFragment<DocumentItem>.DirViewHolder vh, int i, DocumentItem item) {
        // Only checkable rows get sync text and color; directory rows go straight to the base
        // binding.
        if (vh instanceof AbstractFilePickerFragment<?>.CheckableViewHolder) {
            final DocumentItem saneItem = item.copy();
            reconciler.reconcileItem(saneItem);

            final AbstractFilePickerFragment<DocumentItem>.CheckableViewHolder fvh = (AbstractFilePickerFragment<DocumentItem>.CheckableViewHolder)vh;
            // The holder's time and status fields are reused: time shows sourcePath and status the
            // category set by applySyncStatus.
            fvh.time.setText(saneItem.sourcePath);
            fvh.status.setText(saneItem.category);
            fvh.file = item;


            // position carries a color resource id from applySyncStatus; 0 leaves the text color
            // unchanged.
            if (saneItem.position > 0) {
                int color = androidx.core.content.ContextCompat.getColor(requireContext(), saneItem.position);
                fvh.status.setTextColor(color);
            }
        }

        // The base binding runs first, then the icon is forced visible and the label set to the
        // entry's name.
        super.onBindViewHolder(vh, i, item);
        vh.icon.setVisibility(View.VISIBLE);
        vh.text.setText(item.name);
    }

    /**
     * Logs in if needed, then navigates when hasPermission accepts the entry, else hands it to handlePermission.
     */
    @Override
    protected void refresh(final DocumentItem fx) {
        // Hidden first; it reappears below only when showProgress is set.
        progressBar.setVisibility(View.INVISIBLE);

        if (!service.isAuthenticated()) {
            // Login is started but not awaited; hasPermission is checked right after.
            service.login(getActivity());
        }

        if (hasPermission(fx)) {
            mCurrentPath = fx;
            final DocumentItem currentEntry = (DocumentItem)fx;
            // Marking the entry as selected makes isDir treat it as a folder, which onStartLoading
            // needs so it does not fall back to the root.
            currentEntry.selected = true;

            isLoading = true;
            recyclerView.animate().alpha(0.0f).setDuration(100).start();
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The loader restart waits 100 ms, the same length as the list's fade-out just
            // started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    androidx.loader.app.LoaderManager.getInstance(PickerFragment.this).restartLoader(0, null, PickerFragment.this);
                }
            }, 100);
        }
        else {
            handlePermission(fx);
        }
    }

    /**
     * Must be called before the fragment builds its view, because inflateRootView, getPath and getRoot all dereference
     * service. The Reconciler is rebuilt per provider name.
     */
    void setService(SourceProvider s) {
        service = s;
        reconciler = new Reconciler(getActivity(), service.getProviderName());
    }

    /**
     * Empty authority and only a path: "/Scripts/a.fadein" becomes a URI whose path is that
     * string.
     */
    @Override
    public Uri toUri(DocumentItem item) {
        String path = item.previewName;
        return new Uri.Builder().authority("").path(path).build();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.my_fragment_filepicker, container, false);

        // setup ActionBar
        final Toolbar toolbar = v.findViewById(R.id.nnf_picker_toolbar);
        ((androidx.appcompat.app.AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);

            // The icon is picked by exact provider name; any other name gets the phone icon.
            switch (service.getProviderName()) {
                case "Dropbox":
                    ab.setIcon(R.drawable.ic_dropbox);
                    break;
                case "Google Drive":
                    ab.setIcon(R.drawable.ic_googledrive);
                    break;
                case "OneDrive":
                    ab.setIcon(R.drawable.ic_onedrive);
                    break;
                default:
                    ab.setIcon(R.drawable.my_ic_phone_android_white);
                    break;
            }
        }

        return v;
    }

    @Override
    public void onBindHeaderViewHolder(AbstractFilePickerFragment<DocumentItem>.HeaderViewHolder vh) {
        // The header has no text; its icon points up when canGoUp is true and down at the top.
        vh.text.setText("");

        if (canGoUp()) {
            vh.icon.setImageResource(R.drawable.my_ic_filepicker_up_black);
        } else {
            vh.icon.setImageResource(R.drawable.my_ic_filepicker_down_black);
        }
    }

    @Override
    public void onClickCheckable(View v, AbstractFilePickerFragment<DocumentItem>.CheckableViewHolder vh) {
        // Read-only pickers ignore taps entirely, folders included.
        if (((PickerActivity) requireActivity()).isReadOnly()) {
            return;
        }

        if (progressBar.getVisibility() == View.VISIBLE) {
            // Item is still proccessing
            return;
        }

        final DocumentItem item = vh.file;

        // The provider is told which folder is being viewed before a file is imported or a folder
        // opened.
        service.setCurrentPath(getFullPath(mCurrentPath));

        // Outside mode == 3, tapping a file imports it, and folders always open through the base
        // class.
        if (mode != 3 && !isDir(item)) {
            importItem(item);
        }
        else {
            // Open directory contents
            super.onClickCheckable(v, vh);
        }
    }

    @Override
    public void onClickHeader(View v, AbstractFilePickerFragment<DocumentItem>.HeaderViewHolder vh) {
        if (canGoUp()) {
            goUp();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        RecyclerView.ViewHolder holder;

        // Type 0 is the header, type 2 the checkable file row that onBindViewHolder() fills with status fields,
        // and anything else a directory row.
        switch (type) {
            case 0:
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.my_filepicker_listitem_header, parent, false);
                holder = new AbstractFilePickerFragment.HeaderViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.my_filepicker_listitem_checkable, parent, false);
                holder = new AbstractFilePickerFragment.CheckableViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.my_filepicker_listitem_dir, parent, false);
                holder = new AbstractFilePickerFragment.DirViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onClickOk(View v) {
        // In mode == 3 a filename starting with "/" does nothing. Others are joined to the current
        // path, and a "://" result is parsed as a full URI.
        if (mode == 3) {
            service.setCurrentPath(getFullPath(mCurrentPath));

            String filename = getNewFileName();
            if (!filename.startsWith("/")) {
                final String path = Utils.appendPath(getFullPath(mCurrentPath), filename);

                Uri uri;
                if (path.contains("://")) {
                    uri = Uri.parse(path);
                } else {
                    uri = toUri(getPath(path));
                }

                final Uri finalUri = uri;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Metadata is fetched off the UI thread. currentItem is stored as a
                        // reconciled copy before mListener.onFilePicked receives the URI.
                        DocumentItem item = service.getMetadata(path);
                        AppState.getInstance().currentItem = item.copy();
                        reconciler.reconcileItem(AppState.getInstance().currentItem);
                        mListener.onFilePicked(finalUri);
                    }
                });
                thread.start();
            }
        } else {
            super.onClickOk(v);
        }
    }

    /**
     * Ends the load that refresh started: hides the bar, which also re-enables taps, and fades the
     * list back in.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<androidx.recyclerview.widget.SortedList<DocumentItem>> loader,
                  androidx.recyclerview.widget.SortedList<DocumentItem> data) {
        progressBar.setVisibility(View.INVISIBLE);
        recyclerView.animate().alpha(1.0f).setDuration(100).start();
        super.onLoadFinished(loader, data);

        // After a load, mCurrentDirView shows the provider's display path for the current entry.
        if (mCurrentDirView != null) {
            mCurrentDirView.setText(service.getEntryPath(mCurrentPath));
        }
    }
}
