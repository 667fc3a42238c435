// Stand-in for the file picker library's AbstractFilePickerFragment (stubs/): a modified build of it
// can't be had, so this holds only what PickerFragment calls or overrides, on AndroidX.
package com.nononsenseapps.filepicker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.galvitra.fadeinmobilefree.R;

/**
 * Lists the current folder of T with a header row (up), folder rows and file rows, loaded through
 * getLoader. The layout from inflateRootView holds nnf_list, nnf_current_dir, nnf_text_filename,
 * nnf_button_ok and nnf_button_cancel.
 */
public abstract class AbstractFilePickerFragment<T> extends Fragment
        implements LoaderManager.LoaderCallbacks<SortedList<T>> {

    /**
     * Mode 2, files and folders together in the library, has no constant here.
     */
    public static final int MODE_FILE = 0, MODE_DIR = 1, MODE_NEW_FILE = 3;

    public interface OnFilePickedListener {
        void onFilePicked(Uri file);

        void onCancelled();
    }

    protected T mCurrentPath = null;
    protected int mode = MODE_FILE;
    protected boolean singleClick = false;
    protected String startPath = null;
    protected boolean isLoading = false;
    protected OnFilePickedListener mListener;
    protected TextView mCurrentDirView;
    protected TextView mEditTextFileName;
    protected RecyclerView recyclerView;
    protected SortedList<T> mFiles = null;
    protected T mChecked = null;

    public void setArgs(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir,
                        boolean allowExistingFile, boolean singleClick) {
        // The allowMultiple, allowCreateDir and allowExistingFile flags are ignored here, unlike
        // the library, which honours them.
        this.startPath = startPath;
        this.mode = mode;
        this.singleClick = singleClick;
    }

    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

    public abstract Loader<SortedList<T>> getLoader();

    public abstract String getFullPath(T file);

    public abstract String getName(T file);

    public abstract T getParent(T file);

    public abstract T getPath(String path);

    public abstract T getRoot();

    public abstract boolean isDir(T file);

    public abstract Uri toUri(T file);

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder vh);

    public abstract void onClickHeader(View v, HeaderViewHolder vh);

    public abstract void onNewFolder(String name);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFilePickedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateRootView(inflater, container);
        recyclerView = view.findViewById(R.id.nnf_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new FileItemAdapter());
        mCurrentDirView = view.findViewById(R.id.nnf_current_dir);
        mEditTextFileName = view.findViewById(R.id.nnf_text_filename);
        mEditTextFileName.setVisibility(mode == MODE_NEW_FILE ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.nnf_button_ok).setOnClickListener(this::onClickOk);
        view.findViewById(R.id.nnf_button_cancel).setOnClickListener(v -> mListener.onCancelled());

        if (mCurrentPath == null && startPath != null) {
            mCurrentPath = getPath(startPath);
            // In new-file mode the start path names the file: its folder opens, its name fills the field.
            if (mode == MODE_NEW_FILE) {
                mEditTextFileName.setText(startPath.substring(startPath.lastIndexOf('/') + 1));
                mCurrentPath = getParent(mCurrentPath);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh(mCurrentPath != null ? mCurrentPath : getRoot());
    }

    protected void refresh(T nextPath) {
        if (hasPermission(nextPath)) {
            mCurrentPath = nextPath;
            isLoading = true;
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else {
            handlePermission(nextPath);
        }
    }

    protected boolean hasPermission(T path) {
        // Always true here, where the library leaves this check to each subclass.
        return true;
    }

    protected void handlePermission(T path) {
    }

    public void goToDir(T file) {
        if (!isLoading) {
            mChecked = null;
            refresh(file);
        }
    }

    public void goUp() {
        goToDir(getParent(mCurrentPath));
    }

    protected boolean isItemVisible(T file) {
        return isDir(file) || mode != MODE_DIR;
    }

    public String getNewFileName() {
        return mEditTextFileName.getText().toString();
    }

    @Override
    public Loader<SortedList<T>> onCreateLoader(int id, Bundle args) {
        return getLoader();
    }

    @Override
    public void onLoadFinished(Loader<SortedList<T>> loader, SortedList<T> data) {
        isLoading = false;
        mFiles = data;
        recyclerView.getAdapter().notifyDataSetChanged();
        if (mCurrentDirView != null) mCurrentDirView.setText(getFullPath(mCurrentPath));
    }

    @Override
    public void onLoaderReset(Loader<SortedList<T>> loader) {
        isLoading = false;
        mFiles = null;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /** Fills the row's name; the icon shows for folders. */
    public void onBindViewHolder(DirViewHolder vh, int position, T file) {
        vh.text.setText(getName(file));
        vh.icon.setVisibility(isDir(file) ? View.VISIBLE : View.GONE);
        // No check mark is shown for mChecked here, unlike the checkbox on the library's rows.
        if (vh instanceof AbstractFilePickerFragment<?>.CheckableViewHolder) {
            ((CheckableViewHolder) vh).file = file;
        }
    }

    /** Opens a folder; with single click a file is picked at once, otherwise it is checked for OK. */
    public void onClickCheckable(View v, CheckableViewHolder vh) {
        if (isDir(vh.file)) {
            goToDir(vh.file);
        } else if (singleClick && mode != MODE_NEW_FILE) {
            mListener.onFilePicked(toUri(vh.file));
        } else {
            mChecked = vh.file;
        }
    }

    public boolean onLongClickCheckable(View v, CheckableViewHolder vh) {
        mChecked = vh.file;
        return true;
    }

    /** Picks the typed name in the current folder (new-file mode) or the checked file. */
    public void onClickOk(View v) {
        if (mode == MODE_NEW_FILE) {
            // An empty name is not refused here, unlike the library, which asks for a valid file
            // name; appendPath then gives the folder path ending in a slash, e.g. "/a" and "" give
            // "/a/".
            mListener.onFilePicked(toUri(getPath(Utils.appendPath(getFullPath(mCurrentPath), getNewFileName()))));
        } else if (mChecked != null) {
            mListener.onFilePicked(toUri(mChecked));
        }
    }

    /** Row 0 is the header (type 0); folders are type 1, files type 2. */
    class FileItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return 1 + (mFiles == null ? 0 : mFiles.size());
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : isDir(mFiles.get(position - 1)) ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return AbstractFilePickerFragment.this.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            if (position == 0) {
                onBindHeaderViewHolder((HeaderViewHolder) vh);
            } else {
                AbstractFilePickerFragment.this.onBindViewHolder((DirViewHolder) vh, position, mFiles.get(position - 1));
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView icon;

        public HeaderViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.nnf_item_text);
            icon = v.findViewById(R.id.nnf_item_icon);
            v.setOnClickListener(view -> onClickHeader(view, this));
        }
    }

    public class DirViewHolder extends RecyclerView.ViewHolder {
        public View icon;
        public TextView text;

        public DirViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.nnf_item_icon);
            text = v.findViewById(R.id.nnf_item_text);
            v.setOnClickListener(view -> goToDir(mFiles.get(getAdapterPosition() - 1)));
        }
    }

    public class CheckableViewHolder extends DirViewHolder {
        public TextView time;
        public TextView status;
        public T file;

        public CheckableViewHolder(View v) {
            super(v);
            time = v.findViewById(R.id.nnf_item_time);
            status = v.findViewById(R.id.nnf_item_status);
            v.setOnClickListener(view -> onClickCheckable(view, this));
            v.setOnLongClickListener(view -> onLongClickCheckable(view, this));
        }
    }
}
