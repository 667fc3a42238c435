/*
 * Lists the backups found in the recovery directory and lets the user restore one or delete it
 * permanently. onCreateView sets up the toolbar and then calls loadBackups. loadBackups scans for
 * .data files whose base name ends in a dash plus 14 digits, and builds one DocumentItem for each
 * such name that also has an .html file and parsable metadata. It deletes the whole file set of
 * any base name without that suffix. The backups list is shared by the adapter, the click handlers
 * and the dialogs, so every removal goes through it and is followed by updateEmptyState.
 * Recovering copies the backup into the data directory and finishes the activity with RESULT_OK.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galvitra.fadeinmobilefree.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverFragment extends Fragment {

    ListView listView;

    /**
     * The adapter is given this same list object, which is why loadBackups replaces the list and
     * the adapter together.
     */
    ArrayList<DocumentItem> backups;
    BackupAdapter adapter;

    /**
     * Shown by updateEmptyState while the list is empty.
     */
    TextView noDocumentsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_recover, container, false);

        listView = (ListView)rootView.findViewById(R.id.listView);

        // The toolbar must become the support action bar before getSupportActionBar can return it
        // for the up button and the title.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)requireActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.recover);
        }

        noDocumentsView = (TextView)rootView.findViewById(R.id.no_documents);

        // loadBackups uses both listView and noDocumentsView, so it runs only after both have been
        // looked up.
        this.loadBackups();

        return rootView;
    }

    /**
     * Rebuilds the list from the directory listing on each call, attaching a fresh adapter before
     * filling it, then sorts it, refreshes the empty state and installs the click handlers.
     */
    void loadBackups() {

        backups = new ArrayList<DocumentItem>();

        adapter = new BackupAdapter(getActivity(),
            R.layout.filelistitem,
            backups);

        listView.setAdapter(adapter);

        // The same long date-time format writes each item's modification time into sourcePath and
        // parses it back when sorting, so the two uses must stay identical.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

        File recoveryDirectory = new File(AppState.getInstance().recoveryDir);

        // File.list returns null when the directory is missing or unreadable, which leaves the
        // list empty.
        String[] files = recoveryDirectory.list();
        if (files != null) {
            for (String file : files) {

                if (!file.endsWith(".data")) continue;

                File dataFile = new File(AppState.getInstance().recoveryDir, file);

                // Strips the five-character ".data" extension, so notes-12345678901234.data
                // becomes notes-12345678901234.
                String recoverName = file.substring(0, file.length() - 5);

                // Backup names end in "-" followed by a 14-digit timestamp
                if (recoverName.matches(".*(-[0-9]{14})")) {

                    // Drops the dash and the 14 digits (15 characters), so notes-12345678901234
                    // gives the display name notes.
                    String realName = recoverName.substring(0, recoverName.length() - 15);
                    File recoverDocFile = new File(AppState.getInstance().recoveryDir, recoverName + ".data");
                    File recoverHtmlFile = new File(AppState.getInstance().recoveryDir, recoverName + ".html");

                    // A backup is listed only when both its .data metadata and its .html file
                    // exist; a .fadein file is not required here.
                    if (recoverDocFile.exists() && recoverHtmlFile.exists()) {
                        String meta = DocumentUtil.readText(dataFile.getPath());
                        JSONObject metaJson;

                        try {
                            metaJson = new JSONObject(meta);

                            DocumentItem item = new DocumentItem();
                            item.name = realName;
                            item.previewName = recoverName;
                            // The metadata's "source" value chooses the storage icon in the
                            // adapter; the empty default hides the icon.
                            item.originName = metaJson.optString("source", "");
                            // Marking the item as deleted keeps its detail button visible in the
                            // adapter.
                            item.deleted = true;
                            // sourcePath holds the formatted last-modified time, which is shown as
                            // the row timestamp and used for sorting.
                            item.sourcePath = dateFormat.format(recoverDocFile.lastModified());

                            backups.add(item);
                        } catch (JSONException ex) {
                            // A backup with unparsable metadata is skipped, but its files stay on
                            // disk.
                            Logger.error("RecoverFragment", "JSONException for: " + dataFile.getPath());
                        }
                    }
                } else {

                    // Remove leftover files that have no timestamp suffix
                    File recoverDocFile = new File(AppState.getInstance().recoveryDir, recoverName + ".fadein");
                    if (recoverDocFile.exists()) {
                        recoverDocFile.delete();
                    }

                    recoverDocFile = new File(AppState.getInstance().recoveryDir, recoverName + ".data");
                    if (recoverDocFile.exists()) {
                        recoverDocFile.delete();
                    }

                    File recoverHtmlFile = new File(AppState.getInstance().recoveryDir, recoverName + ".html");
                    if (recoverHtmlFile.exists()) {
                        recoverHtmlFile.delete();
                    }
                }
            }
        }

        // Sorts newest first because the comparator parses entry2 before entry1, which reverses
        // the natural order; a time that fails to parse compares equal to anything.
        Collections.sort(backups, new Comparator<DocumentItem>() {
            @Override
            public int compare(DocumentItem entry1, DocumentItem entry2) {
                try {
                    Date time1 = dateFormat.parse(entry2.sourcePath);
                    Date time2 = dateFormat.parse(entry1.sourcePath);
                    return time1.compareTo(time2);
                } catch (ParseException ex) {
                    Logger.error("RecoverFragment", "createListView: ParseException");
                    return 0;
                }
            }
        });

        // Runs after filling and sorting, so notifyDataSetChanged shows the final order.
        updateEmptyState();

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list position indexes backups directly, because the list has no header rows.
                confirmRecover(backups.get(position));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true marks the long press as handled, so the list does not also open a
                // context menu.
                showItemOptions(position);
                return true;
            }
        });

        registerForContextMenu(listView);
    }

    /**
     * After confirmation, deletes the .fadein, .data and .html files sharing the item's
     * previewName, which is the full timestamped base name rather than the display name.
     */
    void confirmDelete(final DocumentItem item) {
        new AlertDialog.Builder(getContext())
                .setTitle(String.format("Delete Backup for '%s'", item.name))
                .setMessage("Are you sure you want to permanently delete this backup? This cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        File recoverFile = new File(AppState.getInstance().recoveryDir, item.previewName + ".fadein");
                        if (recoverFile.exists()) {
                            recoverFile.delete();
                        }

                        recoverFile = new File(AppState.getInstance().recoveryDir, item.previewName + ".data");
                        if (recoverFile.exists()) {
                            recoverFile.delete();
                        }

                        recoverFile = new File(AppState.getInstance().recoveryDir, item.previewName + ".html");
                        if (recoverFile.exists()) {
                            recoverFile.delete();
                        }

                        // Removing the item from the shared list and then refreshing updates both
                        // the adapter and the empty message.
                        backups.remove(item);
                        updateEmptyState();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * forItem is a position in backups that is looked up only when an option is picked; which
     * follows the order the labels were added, 0 for Recover and 1 for Delete Permanently.
     */
    void showItemOptions(final int forItem) {

        ArrayList<String> services = new ArrayList<String>();
        ArrayList<Integer> icons = new ArrayList<Integer>();

        services.add("Recover");
        icons.add(R.drawable.detail_recover);

        services.add("Delete Permanently");
        icons.add(R.drawable.detail_delete);

        IconArrayAdapter adapter = new IconArrayAdapter(getActivity(), services, icons);

        new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // Recover
                                confirmRecover(backups.get(forItem));
                                break;
                            case 1: // Delete Permanently
                                confirmDelete(backups.get(forItem));
                                break;
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    void confirmRecover(final DocumentItem item) {
        new AlertDialog.Builder(getContext())
                .setTitle(String.format("Recover Backup for '%s'", item.name))
                .setMessage("Do you want to recover this backup?")
                .setPositiveButton("Recover", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Copies the files named by previewName from the recovery directory into
                        // the data directory before the activity finishes, so the launching screen
                        // receives RESULT_OK.
                        DocumentUtil.copyDocument(item.previewName, AppState.getInstance().recoveryDir, AppState.getInstance().dataDir);
                        requireActivity().setResult(Activity.RESULT_OK);
                        requireActivity().finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * With no backups, hides the dividers and shows the empty message; otherwise restores a 1 dp
     * divider and hides the message. INVISIBLE keeps the message's layout space.
     */
    void updateEmptyState() {
        if (backups.size() == 0) {
            listView.setDividerHeight(0);
            noDocumentsView.setVisibility(View.VISIBLE);
        } else {
            listView.setDividerHeight((int)DocumentUtil.dpToPx(requireContext(), 1.0F));
            noDocumentsView.setVisibility(View.INVISIBLE);
        }

        // Called from every path that changes backups, so the list view redraws after loading and
        // after each deletion.
        adapter.notifyDataSetChanged();
    }

    /**
     * Renders one backup per row; items is the same list handed to the superclass, so changes to
     * backups appear here after notifyDataSetChanged.
     */
    class BackupAdapter extends ArrayAdapter<DocumentItem> {

        Context context;
        int layoutResId;
        List<DocumentItem> items;

        BackupAdapter(Context context, int layoutResId, List<DocumentItem> items) {
            super(context, layoutResId, items);

            this.context = context;
            this.layoutResId = layoutResId;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // context must be an Activity to get its inflater, which holds because loadBackups
                // passes getActivity().
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
            }

            final DocumentItem item = items.get(position);
            // Stores the row position on the item so that the detail button's listener, created at
            // each bind, can find the item in backups.
            item.index = position;

            TextView name = (TextView)row.findViewById(R.id.name);
            name.setText(item.name);

            TextView timestamp = (TextView)row.findViewById(R.id.timestamp);
            timestamp.setText(item.sourcePath);

            TextView category = (TextView)row.findViewById(R.id.comment);
            category.setText(item.category);

            ImageView icon = (ImageView)row.findViewById(R.id.icon);
            // originName, taken from the metadata's "source" key, picks a storage icon; an empty
            // or unrecognised value sets the icon to GONE so it takes no space.
            if (!item.originName.isEmpty()) {
                switch (item.originName) {
                    case "Device Storage": {
                        icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.device));
                        icon.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "Dropbox": {
                        icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dropbox));
                        icon.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "OneDrive": {
                        icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.onedrive));
                        icon.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "Google Drive": {
                        icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.googledrive));
                        icon.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        icon.setVisibility(View.GONE);
                        break;
                }
            } else {
                icon.setVisibility(View.GONE);
            }

            ImageView detail = (ImageView)row.findViewById(R.id.detail);
            // Every item built by loadBackups has deleted set, so the detail button stays visible
            // for those rows.
            if (!item.deleted) {
                detail.setVisibility(View.INVISIBLE);
            }

            detail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the same options as a long press, using the position stored when the
                    // row was last bound.
                    showItemOptions(item.index);
                }
            });

            return row;
        }
    }
}
