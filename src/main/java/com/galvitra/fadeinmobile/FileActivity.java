/*
 * Runs the document-list screen. It keeps the shared AppState.pendingItems list, fills it from the
 * .data files in the data directory, and works out each entry's status text, colour, date and menu
 * options from that JSON. rebuildFileList reloads the names from disk and always ends in
 * updateListView. updateListView reads every data file, compares local times with the source
 * copy's time, writes migrated or changed fields back and re-sorts the list behind
 * FileListAdapter. syncAll reconciles each linked storage provider, some on worker threads, while
 * a CountDownTimer polls volatile flags to refresh the list. Most document actions start from the
 * dialog built in showItemMenu and act on selectedItem, and child activities report back through
 * request codes 100, 102, 200 and 300.
 */
package com.galvitra.fadeinmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state lives in plain fields used on the calling thread. The exceptions are the volatile
 * sync flags, which the worker threads started in syncAll also write.
 */
public class FileActivity extends androidx.appcompat.app.AppCompatActivity
{
    DrawerLayout drawerLayout;
    androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    ListView listView;

    SwipeRefreshLayout swipeRefresh;

    public FloatingActionButton fab;
    public ProgressBar progressBar;

    /**
     * Offscreen WebView used only by showPrintPreview. It is held here from loadUrl until
     * onPageFinished hands its print adapter to the PrintManager, and is then cleared.
     */
    ScriptWebView printWebView;

    /**
     * Entry that the item menu and its follow-up dialogs act on. showItemMenu points it at the
     * live list entry, so when renameDocument changes its name the row changes too. A blank item
     * is stored when the menu cannot open.
     */
    DocumentItem selectedItem = new DocumentItem();

    /**
     * Set at the end of onCreate and consumed by the first onResume. That resume either runs
     * syncAll or just reloads the list, depending on the startup_sync preference.
     */
    boolean startupSyncPending = false;
    /**
     * Set by first-run setup and cleared at the end of the next updateListView.
     */
    boolean migratingOldTimestamps = false;

    /**
     * Per-source sync flags. syncAll raises each one before its reconcile starts, and the
     * reconcile lowers it when it ends. The polling timer in syncAll stops early only once all
     * four are false. They are volatile because the cloud reconciles write them from worker
     * threads.
     */
    volatile boolean syncingDevice;
    volatile boolean syncingDropbox;
    volatile boolean syncingGoogleDrive;
    volatile boolean syncingOneDrive;

    /**
     * Raised by any reconcile that reports a change. The sync timer clears it and refreshes the
     * list, so several changes between two ticks cause a single refresh.
     */
    volatile boolean needsListUpdate;

    /**
     * Row titles and icons for the item dialog. Both lists are rebuilt on each showItemMenu call
     * and kept in the same order.
     */
    ArrayList<String> menuTitles;
    ArrayList<Integer> menuIcons;

    /**
     * Dialog position of each item-menu action, recomputed by showItemMenu. A value of -1 marks an
     * action missing from the current menu; it never equals a clicked position, because those
     * start at 0.
     */
    int updateIndex, renameIndex, elementIndex, exportIndex, printIndex, duplicateIndex;
    int lockIndex, unlockIndex, exportToIndex, deleteIndex, dumpIndex, unusedIndex;

    /**
     * Adapter bound to pendingItems in setupListView. updateListView calls notifyDataSetChanged on
     * it after each pass.
     */
    FileListAdapter fileAdapter;

    /**
     * Uses fab.isEnabled() as the record of whether the button is shown. Repeated calls with the
     * same argument therefore do nothing, and scroll events can call it freely.
     */
    void setFabVisible(boolean visible) {
        if (visible && !fab.isEnabled()) {
            fab.animate().translationY(0.0F).setDuration(350L).start();
            fab.show();
            fab.setEnabled(true);
        }
        else if (!visible && fab.isEnabled())
        {
            // Slides the button down by its own height plus a 16 dp margin converted to pixels, so
            // it moves fully off its resting spot before it is hidden.
            ViewPropertyAnimator anim = fab.animate().translationY(fab.getHeight() + DocumentUtil.dpToPx(getBaseContext(), 16.0F)).setDuration(350L);

            // From Jelly Bean on, the button is hidden after the slide finishes. On older releases
            // it hides at once, because withEndAction needs API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                anim.withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    fab.hide();
                                }
                            });
            else
                fab.hide();

            // Disabled before the animation starts, so a second hide request that arrives
            // mid-slide sees the button as already hidden.
            fab.setEnabled(false);

            anim.start();
        }
    }

    /**
     * Holds the activity monitor, which updateListView and rebuildFileList also take. Java locks
     * are reentrant, so the nested calls to them from here do not block.
     */
    synchronized void syncAll() {
        // The device flag starts true so the polling timer cannot stop before the Device Storage
        // pass below has run. The cloud flags start false and are raised only for sources that
        // will actually sync.
        syncingDevice = true;
        syncingDropbox = false;
        syncingGoogleDrive = false;
        syncingOneDrive = false;
        needsListUpdate = false;

        // Reloads names from the data directory and runs a full updateListView first. This fills
        // in each entry's originName from its data file before the loop below reads it.
        rebuildFileList();

        boolean hasGoogleDrive = false;
        boolean hasDropbox = false;
        boolean hasOneDrive = false;

        // Only sources that at least one listed document came from are reconciled. For example,
        // with no Dropbox documents in the list, no Dropbox thread is started.
        for (DocumentItem i : AppState.getInstance().pendingItems)
        {
            if (i.originName.equals("Google Drive"))
                hasGoogleDrive = true;
            else if (i.originName.equals("Dropbox"))
                hasDropbox = true;
            else if (i.originName.equals("OneDrive"))
                hasOneDrive = true;
        }

        // Cloud reconciles need an active connection. When the connectivity service or the network
        // info is missing, they are skipped and only Device Storage is checked.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                // The provider must already be authenticated; a provider that is not linked is
                // skipped without any prompt.
                if (hasGoogleDrive && ProviderRegistry.getInstance().getProvider(FileActivity.this, "Google Drive").isAuthenticated()) {
                    final FileActivity host = this;
                    // The flag is raised before the thread starts, so the timer started a moment
                    // later already sees this sync as running.
                    syncingGoogleDrive = true;

                    // Each cloud reconcile runs on its own thread and reports only through the
                    // volatile flags. The list itself is refreshed in the timer callbacks, not
                    // here.
                    new Thread(new Runnable() {
                        public void run() {
                            syncingGoogleDrive = true;

                            Reconciler task = new Reconciler(host, "Google Drive");
                            if (task.reconcileLocalList())
                            {
                                Logger.debug("FileActivity", "updateAll: needsUpdate: Google Drive");
                                needsListUpdate = true;
                            }

                            syncingGoogleDrive = false;
                        }
                    }).start();
                }

                if (hasDropbox && ProviderRegistry.getInstance().getProvider(FileActivity.this, "Dropbox").isAuthenticated()) {
                    final FileActivity host = this;
                    syncingDropbox = true;

                    new Thread(new Runnable() {
                        public void run() {
                            syncingDropbox = true;

                            Reconciler task2 = new Reconciler(host, "Dropbox");
                            if (task2.reconcileLocalList())
                            {
                                Logger.debug("FileActivity", "updateAll: needsUpdate: Dropbox");
                                needsListUpdate = true;
                            }

                            syncingDropbox = false;
                        }
                    }).start();
                }

                if (hasOneDrive && ProviderRegistry.getInstance().getProvider(FileActivity.this, "OneDrive").isAuthenticated()) {
                    final FileActivity host = this;
                    syncingOneDrive = true;

                    new Thread(new Runnable() {
                        public void run() {
                            syncingOneDrive = true;

                            Reconciler task2 = new Reconciler(host, "OneDrive");
                            if (task2.reconcileLocalList())
                            {
                                Logger.debug("FileActivity", "updateAll: needsUpdate: OneDrive");
                                needsListUpdate = true;
                            }

                            syncingOneDrive = false;
                        }
                    }).start();
                }
            }
        }

        // Device Storage is reconciled synchronously on the calling thread, so this call blocks
        // until the device pass finishes.
        if (ProviderRegistry.getInstance().getProvider(FileActivity.this, "Device Storage").isAuthenticated())
        {
            Reconciler task3 = new Reconciler(FileActivity.this, "Device Storage");
            if (task3.reconcileLocalList())
            {
                Logger.debug("FileActivity", "updateAll: needsUpdate: Device Storage");
                needsListUpdate = true;
            }

            // Cleared only inside this branch. When Device Storage is not authenticated,
            // syncingDevice stays true, so the timer below never takes its early stop and ends
            // through onFinish after ten seconds.
            syncingDevice = false;
        }

        // Polls every 500 ms for up to 10 s, which is at most 20 ticks. Example: Dropbox finishes
        // at 3.2 s with a change and nothing else is running; the tick at 3.5 s sees all flags
        // clear, does the final refresh and cancels, so onFinish never runs.
        new CountDownTimer(10000, 500) {
            public void onTick(long millisUntilFinished) {
                if (syncingDevice || syncingDropbox || syncingGoogleDrive || syncingOneDrive) {
                    // Refresh the list while syncs are still running, but only when one reported a change.
                    if (needsListUpdate) {
                        needsListUpdate = false;
                        updateListView();
                    }
                } else {
                    needsListUpdate = false;
                    swipeRefresh.setRefreshing(false);
                    updateListView();
                    this.cancel();
                }
            }

            // Fallback after ten seconds: it stops the spinner and refreshes even if a reconcile
            // is still running. A later change from that thread shows only on the next refresh.
            public void onFinish() {

                swipeRefresh.setRefreshing(false);
                updateListView();
            }
        }.start();
    }


    /**
     * Recomputes every entry's display fields from its .data JSON, writes back any migrated or
     * changed fields, re-sorts the list and notifies the adapter. Callers replace or add entries
     * in pendingItems first; this pass never adds or removes entries.
     */
    void updateListView() {
        synchronized(this) {

            Logger.debug("FileActivity", "updateListView()");

            ProviderRegistry.getInstance().getProvider(FileActivity.this, "OneDrive");


            // The list is sorted through a plain copy and then refilled. The swap happens under
            // the activity lock, and anything iterating the copy-on-write list meanwhile keeps
            // seeing the old snapshot.
            ArrayList<DocumentItem> lset = new ArrayList<DocumentItem>();
            lset.addAll(AppState.getInstance().pendingItems);

            Collections.sort(lset, new DocumentItem.DocumentDateComparator());
            AppState.getInstance().pendingItems.clear();
            AppState.getInstance().pendingItems.addAll(lset);


            for (DocumentItem item : AppState.getInstance().pendingItems)
            {
                Logger.debug("FileActivity", "Updating ListView for: " + item.name);

                // Entries with no name or no readable JSON are skipped. They keep whatever status
                // fields they had from an earlier pass.
                if (item.name.isEmpty())
                    continue;

                File dataFile = new File(AppState.getInstance().dataDir, item.name + ".data");

                JSONObject json = DocumentUtil.readJson(dataFile.getPath());
                if (json == null)
                    continue;

                // Starts true for every entry during the first-run migration pass, so each
                // readable data file is rewritten in the new format.
                boolean needsUpdate = migratingOldTimestamps;

                // The flags are reset before being worked out again, so clearing readOnly or
                // locked in the JSON clears them here too. deleted is set for every entry read
                // here, and FileListAdapter hides the detail button of any row whose deleted flag
                // is false.
                item.deleted = true;
                item.queued = false;
                item.modified = false;

                // In this class queued means locked. It adds the '(locked)' label, hides Rename,
                // Delete and Element Editing, and blocks deleting, renaming and overwriting on
                // import.
                if (json.optBoolean("locked", false))
                    item.queued = true;


                // modified means read-only here. readOnly may be a boolean or a number: true or 1
                // marks the entry read-only, and 2 marks it locked. optBoolean also accepts the
                // string "true", which the demo import path writes through setDataFileString.
                if (json.optBoolean("readOnly", false))
                    item.modified = true;
                else if (json.optInt("readOnly", 0) == 1)
                    item.modified = true;
                else if (json.optInt("readOnly", 0) == 2)
                    item.queued = true;


                // Source fields are filled from the JSON only where the entry has none yet. After
                // rebuildFileList all of them are empty, while entries made by duplicateDocument
                // or an import keep the values set there. In this class notes holds the source ID,
                // previewName the source path, thumbnail the source revision and modifiedTime the
                // source's modification time.
                if (item.originName.isEmpty())
                    item.originName = json.optString("source", "");

                if (item.notes.isEmpty())
                    item.notes = json.optString("sourceID", "");

                if (item.previewName.isEmpty())
                    item.previewName = json.optString("sourcePath", "");

                if (item.thumbnail.isEmpty())
                    item.thumbnail = json.optString("sourceRevision", "");

                if (item.modifiedTime == 0)
                    item.modifiedTime = json.optLong("sourceTime", 0);


                // All times are milliseconds since the epoch, and 0 means unset. timeAdjust is an
                // offset added to the source time to bring it onto the local clock.
                long createTimestamp = json.optLong("createTime", 0);
                long editTimestamp = json.optLong("editTime", 0);
                long importTimestamp = json.optLong("importTime", 0);
                long exportTimestamp = json.optLong("exportTime", 0);
                long adjust = json.optLong("timeAdjust", 0);
                long adjust2 = json.optLong("exportTimeAdjust", 0);

                // Older files kept the offset under exportTimeAdjust. When only that key is
                // present, it is promoted to timeAdjust and the old key is dropped. marked forces
                // the data file to be rewritten below, so the change is saved.
                if (adjust2 > 0 && adjust == 0) {
                    item.marked = true;
                    adjust = adjust2;
                    json.remove("exportTimeAdjust");
                }



                // Old-format keys are converted only during the first-run pass, and only for
                // entries with no source recorded. Each missing new-format time is parsed from the
                // matching old string key, and any old import or export time found marks the
                // document as coming from Dropbox.
                if (migratingOldTimestamps && item.originName.isEmpty()) {

                    if (createTimestamp == 0) {
                        createTimestamp = parseOldTimestamp(json, "createTimestamp");
                        if (createTimestamp != 0) needsUpdate = true;
                    }

                    if (editTimestamp == 0) {
                        editTimestamp = parseOldTimestamp(json, "editTimestamp");
                        if (editTimestamp != 0) needsUpdate = true;
                    }

                    boolean needsDropbox = false;

                    // A missing import time always forces a rewrite, even when no old value could
                    // be parsed. The create and edit cases rewrite only when parsing succeeds.
                    if (importTimestamp == 0) {
                        importTimestamp = parseOldTimestamp(json, "importTimestamp");
                        if (importTimestamp != 0) needsDropbox = true;
                        needsUpdate = true;
                    }

                    if (exportTimestamp == 0) {
                        exportTimestamp = parseOldTimestamp(json, "exportTimestamp");
                        if (exportTimestamp != 0) {
                            needsDropbox = true;
                            needsUpdate = true;
                        }
                    }

                    if (needsDropbox) {
                        item.originName = "Dropbox";
                    }

                    // The old keys are removed from the in-memory JSON for every migrated entry.
                    // They reach disk only when needsUpdate triggers the write below.
                    json.remove("createTimestamp");
                    json.remove("editTimestamp");
                    json.remove("importTimestamp");
                    json.remove("exportTimestamp");
                }


                // The local modification time falls back in this order: edit, create, import, then
                // the data file's own mtime. Example: edit 0, create 5000 and import 9000 give
                // 5000.
                long modifiedLocalTimestamp = 0;
                if (editTimestamp != 0) {
                    modifiedLocalTimestamp = editTimestamp;
                } else if (createTimestamp != 0) {
                    modifiedLocalTimestamp = createTimestamp;
                } else if (importTimestamp != 0) {
                    modifiedLocalTimestamp = importTimestamp;
                }

                if (modifiedLocalTimestamp == 0)
                    modifiedLocalTimestamp = dataFile.lastModified();


                // modifiedLocalSameTime ends true when the local time comes from a local edit, and
                // false when an export time later than the edit replaced it. Example: edit 5000
                // and export 8000 give local time 8000 and false; edit 9000 and export 8000 give
                // 9000 and true.
                boolean modifiedLocalSameTime = false;

                // The local copy counts as edited when the edit time is the latest known time.
                if (editTimestamp >= modifiedLocalTimestamp && editTimestamp != 0) {
                    modifiedLocalTimestamp = editTimestamp;
                    modifiedLocalSameTime = true;
                }

                // A later export time becomes the local modification time.
                if (exportTimestamp > modifiedLocalTimestamp) {
                    modifiedLocalTimestamp = exportTimestamp;
                    if (exportTimestamp > editTimestamp)
                        modifiedLocalSameTime = false;
                }


                // author names the provider used for the cloud comparison and in the status text.
                // Entries with no source use a fixed label instead.
                String author = "Original Source";
                if (!item.originName.isEmpty())
                    author = item.originName;

                // position holds a colour resource id that FileListAdapter uses for the status
                // line, and category holds the status text. Both are reset before the comparison
                // sets them, along with versionState, archived and pinned.
                item.position = R.color.filelist_comment;
                item.category = "";

                item.versionState = "";

                item.archived = false;

                item.pinned = false;


                long modifiedCloudTimestamp = item.modifiedTime;

                // Ignore the source time unless the source path points at this document's .fadein file.
                String decodedPath = Uri.decode(item.previewName);
                // Example: a source path ending in %2FDraft.fadein decodes to /Draft.fadein and
                // matches entry Draft. One ending in Draft v2.fadein does not match, so no cloud
                // comparison is made.
                if (!decodedPath.endsWith(item.name + ".fadein"))
                    modifiedCloudTimestamp = 0;

                // The cloud comparison needs both times and a registered, authenticated provider
                // for author. Otherwise the status is worked out from local times alone.
                if (modifiedCloudTimestamp > 0 && modifiedLocalTimestamp > 0 && ProviderRegistry.getInstance().getProvider(FileActivity.this, author) != null && ProviderRegistry.getInstance().getProvider(FileActivity.this, author).isAuthenticated()) {

                    // exported makes this pass recompute the offset as local time minus cloud
                    // time, so right after an export both copies compare as equal. Example: local
                    // 10,000 and cloud 7,000 give adjust 3,000. A later cloud time of 9,000 then
                    // adjusts to 12,000 and reads as older.
                    if (item.exported) {
                        adjust = modifiedLocalTimestamp - modifiedCloudTimestamp;
                        item.exported = false;
                        needsUpdate = true;
                    }

                    long modifiedTimeAdjusted = modifiedCloudTimestamp + adjust; // Source time adjusted to the local clock.


                    // Compare at second precision.
                    if (modifiedLocalTimestamp / 1000 < modifiedTimeAdjusted / 1000) {
                        item.versionState = "older";
                        // When the local copy was also edited, and not just exported, both sides
                        // changed; the entry is shown red and is not offered for update. Otherwise
                        // the local copy is only stale: it is shown orange and, outside demo mode,
                        // archived, which enables Update in the item menu.
                        if (modifiedLocalSameTime) {
                            item.category = String.format("%s copy is newer", author);
                            item.position = R.color.comment_red;
                            item.archived = false;
                        } else {
                            item.category = String.format("%s copy has been updated", author);
                            item.position = R.color.comment_orange;
                            if (!AppState.getInstance().isDemo)
                                item.archived = true;
                        }
                    } else if (editTimestamp / 1000 > modifiedTimeAdjusted / 1000) {
                        item.category = String.format("%s copy is newer", AppState.getInstance().appFullName);
                        item.versionState = "newer";
                        if (modifiedTimeAdjusted <= importTimestamp || modifiedTimeAdjusted <= exportTimestamp) {
                            item.position = R.color.comment_orange;
                            item.pinned = true;
                        } else {
                            item.position = R.color.comment_red;
                            item.pinned = false;
                        }

                    } else {
                        item.category = "Synced";
                        item.versionState = "same";
                    }
                } else if (modifiedLocalTimestamp > 0) {
                    if (exportTimestamp > 0) {
                        if (editTimestamp != 0 && editTimestamp >= exportTimestamp) {
                            item.category = "Modified since last sync";
                            item.position = R.color.comment_red;
                        } else {
                            item.category = "Exported";
                        }
                    } else if (importTimestamp > 0) {
                        if (editTimestamp != 0 && editTimestamp >= importTimestamp) {
                            item.category = "Modified since last sync";
                            item.position = R.color.comment_red;
                        } else {
                            item.category = "Imported";
                        }
                    } else if (editTimestamp > 0) {
                        item.category = "Modified";
                        item.position = R.color.comment_red;
                    }

                }

                // sourcePath is reused as the row's display date. It holds the local modification
                // time in the device locale's long date-and-time format, which FileListAdapter
                // shows along with any lock label.
                Date fdate = new Date(modifiedLocalTimestamp);
                String fname = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(fdate);

                item.sourcePath = fname;


                // The data file is rewritten when migration, a promoted offset, a recomputed
                // offset, or any source field that differs from the JSON requires it.
                if (item.marked)
                    needsUpdate = true;

                if (!json.optString("source", "").equals(item.originName))
                    needsUpdate = true;

                if (!json.optString("sourcePath", "").equals(item.previewName))
                    needsUpdate = true;

                if (json.optLong("sourceTime", 0) != item.modifiedTime)
                    needsUpdate = true;


                if (needsUpdate) {
                    try {

                        if (createTimestamp != 0)
                            json.put("createTime", createTimestamp);

                        if (editTimestamp != 0)
                            json.put("editTime", editTimestamp);

                        if (importTimestamp != 0)
                            json.put("importTime", importTimestamp);

                        if (exportTimestamp != 0)
                            json.put("exportTime", exportTimestamp);

                        // Inside this write, timeAdjust and the five source fields are always
                        // stored, even when zero or empty, so the file ends up matching the entry.
                        json.put("timeAdjust", adjust);

                        json.put("source", item.originName);
                        json.put("sourceID", item.notes);
                        json.put("sourcePath", item.previewName);
                        json.put("sourceRevision", item.thumbnail);
                        json.put("sourceTime", item.modifiedTime);

                        DocumentUtil.writeJson(dataFile.getPath(), json);
                    } catch (JSONException e) {
                        Logger.error("FileActivity", "Unable to update data file");
                    }
                }

                // marked lasts for one pass only.
                item.marked = false;
            }



            lset = new ArrayList<DocumentItem>();
            lset.addAll(AppState.getInstance().pendingItems);

            Collections.sort(lset, new DocumentItem.DocumentDateComparator());
            AppState.getInstance().pendingItems.clear();
            AppState.getInstance().pendingItems.addAll(lset);


            // The empty-state view is shown when the list has no entries and set INVISIBLE
            // otherwise, so it keeps its layout space.
            if (AppState.getInstance().pendingItems.size() == 0)
                findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.no_documents).setVisibility(View.INVISIBLE);

            fileAdapter.notifyDataSetChanged();

            migratingOldTimestamps = false;

        }
    }

    /**
     * Converts an old string timestamp to epoch milliseconds by trying four date patterns in turn
     * and returning the first that parses to a nonzero time. It returns 0 when the key is missing
     * or no pattern matches. Day and month names are matched in the device's default locale. The
     * last two patterns have no zone field, so they are read in the device's default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    long parseOldTimestamp(JSONObject json, String key) {
        String value = json.optString(key);
        SimpleDateFormat formatter;
        Date date;


        try {

            // The first pattern has a numeric zone offset after the time.
            formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
            date = formatter.parse(value);
            if (date != null) {
                long utcTimestamp = date.getTime();
                if (utcTimestamp != 0)
                    return utcTimestamp;
            }

        } catch (ParseException e) {
            Logger.debug("FileActivity", "checkOldDropboxTimestamp: ParseException for rfc822: " + key + ": " + value);
        }


        try {

            // The second pattern carries a zone name, then the zone name again in parentheses.
            formatter = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z (z)");
            date = formatter.parse(value);
            if (date != null) {
                long utcTimestamp = date.getTime();
                if (utcTimestamp != 0)
                    return utcTimestamp;
            }

        } catch (ParseException e) {
            Logger.debug("FileActivity", "checkOldDropboxTimestamp: ParseException for usDate: " + key + ": " + value);
        }


        try {

            formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
            date = formatter.parse(value);
            if (date != null) {
                long utcTimestamp = date.getTime();
                if (utcTimestamp != 0)
                    return utcTimestamp;
            }

        } catch (ParseException e) {
            Logger.debug("FileActivity", "checkOldDropboxTimestamp: ParseException for dbDate: " + key + ": " + value);
        }


        try {

            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = formatter.parse(value);
            if (date != null) {
                long utcTimestamp = date.getTime();
                if (utcTimestamp != 0)
                    return utcTimestamp;
            }

        } catch (ParseException e) {
            Logger.debug("FileActivity", "checkOldDropboxTimestamp: ParseException for db2Date: " + key + ": " + value);
        }


        // Reaching this point logs an error and returns 0, which the migration treats as still
        // unset.
        Logger.error("FileActivity", "checkOldDropboxTimestamp: Failed parsing all for: " + value);

        return 0;
    }

    /**
     * Trims the recovery folder, empties the temp folder, prunes the work folder and drops
     * half-saved documents. It runs at launch from onCreate and again from onDestroy.
     */
    public void cleanUpFolders() {


        // Limit to 50 temporary recovery files

        final String[] names = new File(AppState.getInstance().recoveryDir).list();

        // The 50 limit is checked against every name in the folder but enforced on .data files
        // only, each taken as one recovery set. Example: 60 .data files among 180 names delete the
        // 10 oldest sets, while 40 .data files among 120 names delete none.
        if (names != null && names.length > 50) {

            ArrayList<String> set = new ArrayList<String>();

            for (String name : names) {
                if (name.endsWith(".data"))
                    set.add(name);
            }


            // Sort by date, oldest first...
            Collections.sort(set, new Comparator<String>() {
                // Sorted oldest first by last-modified time, so index 0 is always the next set to
                // remove.
                @Override
                public int compare(String file1, String file2) {
                    File f1 = new File(AppState.getInstance().recoveryDir, file1);
                    File f2 = new File(AppState.getInstance().recoveryDir, file2);
                    long a = f1.lastModified();
                    long b = f2.lastModified();
                    return a < b ? -1 : a == b ? 0 : 1;
                }
            });


            while (set.size() > 50) {

                // Each removal deletes the set's .data, .html and .fadein files together, keyed by
                // the .data name without its extension.
                String a = DocumentUtil.stripExtension(set.get(0));

                Logger.debug("FileActivity", String.format("cleanUpFolders(): %s/%s.*", AppState.getInstance().recoveryDir, a));

                File dfile = new File(AppState.getInstance().recoveryDir, a + ".data");
                if (dfile.exists())
                    dfile.delete();
                File hfile = new File(AppState.getInstance().recoveryDir, a + ".html");
                if (hfile.exists())
                    hfile.delete();
                File rfile = new File(AppState.getInstance().recoveryDir, a + ".fadein");
                if (rfile.exists())
                    rfile.delete();

                set.remove(0);

            }

        }


        // Remove any temporary files

        File[] files2 = new File(AppState.getInstance().tempDir).listFiles();
        if (files2 != null) {
            // Every file in tempDir is deleted. Non-empty subfolders remain, because File.delete
            // fails on a directory that still has contents.
            for (File file2 : files2) {
                Logger.debug("FileActivity", String.format("cleanUpFolders(): %s/%s", AppState.getInstance().tempDir, file2.getName()));
                file2.delete();
            }
        }


        // Remove leftover files other than scripts, styles and folders

        File[] files3 = new File(AppState.getInstance().workDir).listFiles();
        if (files3 != null) {
            for (File file2 : files3) {
                String name = file2.getName();
                // Scripts, stylesheets and folders such as fonts and images are what
                // updateSupportFiles puts here. Every other file is treated as leftover.
                if (!name.endsWith(".js") && !name.endsWith(".css") && !file2.isDirectory()) {
                    Logger.debug("FileActivity", String.format("cleanUpFolders(): %s/%s", AppState.getInstance().workDir, file2.getName()));
                    file2.delete();
                }
            }
        }


        // Remove documents that are missing their data or html file

        cleanupIncompleteDocuments(AppState.getInstance().dataDir);
        cleanupIncompleteDocuments(AppState.getInstance().recoveryDir);

    }


    /**
     * Scans one folder for .fadein files whose .data or .html sibling is missing and deletes the
     * whole set. A folder holding only .data and .html files is left untouched, since only .fadein
     * names start a check.
     */
    public void cleanupIncompleteDocuments(String path) {

        String[] pathParts = new File(path).list();
        if (pathParts != null) {
            for (String pathPart : pathParts) {

                File file = new File(path, pathPart);

                if (file.getName().endsWith(".fadein")) {

                    File dataFile = new File(file.getParent(), DocumentUtil.stripExtension(pathPart) + ".data");
                    File htmlFile = new File(file.getParent(), DocumentUtil.stripExtension(pathPart) + ".html");

                    if (!dataFile.exists() || !htmlFile.exists()) {
                        Logger.debug("FileActivity", String.format("cleanupIncompleteDocuments(): %s/%s", path, pathPart));

                        DocumentUtil.deleteDocument(file);

                        if (dataFile.exists())
                            dataFile.delete();
                        if (htmlFile.exists())
                            htmlFile.delete();

                        file.delete();
                    }

                }
            }
        }
    }


    void copyAssetTo(String filename, String destinationPath) {

        try {
            String root = "";
            // Split at the last slash: 'images/note_icon.png' gives root 'images' and file
            // 'note_icon.png'. A name with no slash keeps root empty.
            if (filename.lastIndexOf('/') > 0) {
                root = filename.substring(0, filename.lastIndexOf('/'));
                filename = filename.substring(root.length() + 1);
            }


            if (filename.startsWith("*")) {
                // A wildcard with no dot after the star copies nothing.
                if (filename.indexOf('.') > 0) {

                    String ext = filename.substring(filename.indexOf('.'));

                    String[] files = getAssets().list(root);

                    if (files != null) {
                        for (String name : files) {
                            if (name.endsWith(ext))
                                if (root.length() > 0)
                                    copyAssetTo(root + "/" + name, destinationPath);
                                else
                                    copyAssetTo(name, destinationPath);
                        }
                    }
                }
            } else {
                // Copy progress is logged only in premium builds.
                if (AppState.getInstance().isPremium) {
                    if (root.length() > 0)
                        Logger.debug("FileActivity", "copyAssetTo(): " + filename + " --> " + destinationPath + "/" + root);
                    else
                        Logger.debug("FileActivity", "copyAssetTo(): " + filename + " --> " + destinationPath);
                }

                String assetPath = root.length() > 0 ? root + "/" : "";

                InputStream in = getAssets().open(assetPath + filename);

                String fullDestinationPath = destinationPath + "/";

                if (root.length() > 0) {
                    fullDestinationPath += root + "/";
                    // mkdir creates just the last folder level, so the destination path itself
                    // must already exist.
                    File folder = new File(fullDestinationPath);
                    if (!folder.exists())
                        folder.mkdir();
                }

                OutputStream out = new FileOutputStream(fullDestinationPath + filename);

                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 at end of stream, and copying stops on the first read that
                // returns 0 or less.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();

            }
        }
        catch (IOException ex) {
            // A failing open, folder or write stops this file only. The error is logged and a
            // wildcard caller moves on to its next asset.
            Logger.error("FileActivity", "copyAssetTo() failed: " + filename);
        }
    }

    /**
     * Row adapter over the shared pendingItems list. It shows display fields that updateListView
     * has already worked out and does no file access of its own.
     */
    class FileListAdapter extends ArrayAdapter<DocumentItem>
    {
        Context context;
        int layoutResourceId;
        List<DocumentItem> data;

        public FileListAdapter(Context context, int layoutResourceId, List<DocumentItem> items)
        {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A row is inflated only when no recycled view is offered.
            if (view == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
            }

            final DocumentItem item = data.get(position);
            // The position is stored on the item, so the detail button's listener, created at each
            // bind, opens the menu for the row's current position.
            item.index = position;

            TextView textView = view.findViewById(R.id.name);
            textView.setText(item.name);

            textView = view.findViewById(R.id.timestamp);

            String timestamp = item.sourcePath;

            // The lock label takes precedence over the read-only label, and either state puts the
            // date line in italics.
            if (item.queued) {
                timestamp += " (locked)";
                textView.setTypeface(null, Typeface.ITALIC);
            } else if (item.modified) {
                timestamp += " (read-only)";
                textView.setTypeface(null, Typeface.ITALIC);
            } else {
                textView.setTypeface(null, Typeface.NORMAL);
            }

            textView.setText(timestamp);

            textView = view.findViewById(R.id.comment);
            textView.setText(item.category);

            // position holds a colour resource id; 0 leaves the text colour unchanged.
            if (item.position > 0)
                textView.setTextColor(ContextCompat.getColor(this.context, item.position));


            ImageView imageView = view.findViewById(R.id.icon);

            // Each known provider name gets its icon. An unknown or empty source hides the icon
            // and frees its space with GONE.
            if (!item.originName.isEmpty())
            {
                switch (item.originName)
                {
                    case ("Google Drive"): {
                        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.googledrive));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    }

                    case ("Dropbox"): {
                        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dropbox));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    }

                    case ("OneDrive"): {
                        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.onedrive));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    }

                    case ("Device Storage"): {
                        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.device));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    }

                    default:
                        imageView.setVisibility(View.GONE);
                        break;
                }
            } else {
                imageView.setVisibility(View.GONE);
            }


            ImageView detailView = view.findViewById(R.id.detail);

            // The detail button is hidden, keeping its space, for entries that updateListView has
            // not marked with deleted.
            if (!item.deleted) {
                detailView.setVisibility(View.INVISIBLE);
            }


            detailView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showItemMenu(item.index);
                }
            });

            return view;
        }

    }


    /**
     * Creates the shared pendingItems list and binds it to the list view. It must run before any
     * method that reads pendingItems, so onCreate calls it before handling an incoming file.
     */
    void setupListView() {

        // A copy-on-write list lets the for-each loops in this class remove entries without
        // ConcurrentModificationException, and gives any other thread a stable snapshot to
        // iterate. Each change copies the backing array.
        AppState.getInstance().pendingItems = new CopyOnWriteArrayList<DocumentItem>();

        fileAdapter = new FileListAdapter(this, R.layout.filelistitem, AppState.getInstance().pendingItems);

        listView = findViewById(android.R.id.content).findViewById(R.id.listView);
        listView.setAdapter(fileAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // A tap opens the entry, with a warning first if its source copy is newer. A long
                // press opens the same menu as the row's detail button.
                DocumentItem item = AppState.getInstance().pendingItems.get(position);
                openItem(item);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                showItemMenu(position);
                return true;
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastFirstVisibleItem = 0;

            public void onScrollStateChanged(AbsListView view, int e) {
            }

            // Scrolling down hides the floating button and scrolling up shows it; an unchanged
            // first position leaves it as it is.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (firstVisibleItem > lastFirstVisibleItem)
                    setFabVisible(false);
                else if (firstVisibleItem < lastFirstVisibleItem)
                    setFabVisible(true);

                lastFirstVisibleItem = firstVisibleItem;
            }

        });


        registerForContextMenu(listView);

    }


    /**
     * Deletes every file in workDir/fonts, so fonts dropped from the bundle do not linger after
     * updateSupportFiles copies the current set.
     */
    void deleteExistingFonts() {

        String[] pathParts = new File(AppState.getInstance().workDir + "/fonts").list();
        if (pathParts != null) {
            for (String pathPart : pathParts) {
                File existing = new File(AppState.getInstance().workDir + "/fonts/" + pathPart);

                Logger.debug("FileActivity", "deleteExistingFonts(): " + pathPart);
                existing.delete();
            }
        }

    }


    /**
     * Creates name.data from the bundled template with createTime set to now, plus a matching
     * .html holding one Action paragraph, then adds the entry and refreshes. Returns false when a
     * .data file of that exact name exists or any step fails.
     */
    boolean createNewDocument(String name) {
        Logger.debug("FileActivity", "doCreateNewDocument(): " + name);

        File dataFile = new File(AppState.getInstance().dataDir, name + ".data");
        // This check is case-sensitive. showNewDocumentDialog adds a case-insensitive check
        // against the list.
        if (dataFile.exists()) {
            Logger.debug("FileActivity", "doCreateNewDocument(): dataFile.exists(): " + name);
            return false; // File with that name exists.
        }

        try {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = getAssets().open("newscript.data");
                out = new FileOutputStream(dataFile);

                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }

                in.close();
                out.close();


                // Stamp the creation time into the new data file.
                String data = DocumentUtil.readText(dataFile.getPath());
                // An empty read is treated as failure, so the catch below removes the copied
                // template.
                if (data.isEmpty())
                    throw new IOException("Failed to read dataFile");

                JSONObject json = new JSONObject(data);
                json.put("createTime", System.currentTimeMillis());
                if (!DocumentUtil.writeText(dataFile.getPath(), json.toString()))
                    throw new IOException("Failed to write dataFile");


                File htmlFile = new File(AppState.getInstance().dataDir, name + ".html");

                // Any stale .html left under this name is replaced.
                if (htmlFile.exists())
                    htmlFile.delete();

                // Generate a template html file...
                String header = TemplateHelper.htmlHeader();
                String bodyTag = TemplateHelper.bodyStart();
                String scriptTag = TemplateHelper.scriptStart();
                String closeTag = TemplateHelper.scriptEnd();
                String footer = TemplateHelper.htmlFooter();
                String htmlFileData = header + bodyTag + scriptTag + "<p class=\"Action\">FADE IN:</p>\n" + closeTag + footer;

                if (!DocumentUtil.writeText(htmlFile.getPath(), htmlFileData)) {
                    Logger.error("FileActivity", "doCreateNewDocument() failed: " + name + ".html");
                    return false;
                }

                DocumentUtil.showSnackbar(listView, String.format("Created '%s'", name));

                DocumentItem item = new DocumentItem();
                item.name = name;
                // The entry is added directly, so the new row appears without rescanning the
                // folder; updateListView then fills in its status and date.
                AppState.getInstance().pendingItems.add(item);

                updateListView();

                return true;

            } finally {
                // Streams are closed again here for the paths that throw before the explicit
                // closes. Any exception from a second close is swallowed by the empty catch.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable ignore) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            // If something went wrong, make sure these files aren't partially created.
            if (dataFile.exists())
                dataFile.delete();
        }

        // Reached after any caught failure, by which point the catch has already removed the .data
        // copy.
        Logger.error("FileActivity", "doCreateNewDocument() failed: " + name + ".data");

        return false;
    }


    /**
     * Runs ExportTask while the progress bar is showing. onMenuAction and showItemMenu treat a
     * visible bar as busy. ExportCallback uploads the exported file to originPath through the
     * provider named originName, and the list is refreshed after a successful upload.
     */
    void exportDocument(DocumentItem item, String originPath, String originName) {
        DocumentUtil.prepareDocumentFile(new File(AppState.getInstance().dataDir, item.name + ".data"));

        progressBar.setVisibility(View.VISIBLE);

        new ExportTask(new ExportCallback(this, this, originName, originPath, item)).execute(item);
    }

    /**
     * One-time setup, run from onCreate when the first_run preference is unset. It copies the
     * sample screenplay into dataDir, turns on the timestamp migration for the next list pass, and
     * moves documents out of the old app_appdata folder before deleting that folder.
     */
    void runFirstRunSetup() {
        Logger.info("FileActivity", "Doing first run initialization");

        migratingOldTimestamps = true;

        // Copy the sample document to the data directory

        copyAssetTo("Screenplay Sample.data", AppState.getInstance().dataDir);
        copyAssetTo("Screenplay Sample.html", AppState.getInstance().dataDir);


        String currentPath = new File(AppState.getInstance().appDir, "app_appdata").getPath();

        File query = new File(currentPath);
        // When the old folder is absent, listFiles returns null and setup ends after the sample
        // copy.
        if (query.listFiles() == null)
            return;


        File[] files1 = query.listFiles();


        // Now copy data and html files to external data folder.

        if (files1 != null) {
            // Data and html files are copied to dataDir and the originals deleted, moving the
            // documents one by one. Other files are handled in the passes below.
            for (File file1 : files1) {

                if (!file1.getName().endsWith(".data") && !file1.getName().endsWith(".html"))
                    continue;

                Logger.info("FileActivity", String.format("Copying old app_appData/%s", file1.getName()));

                File outFile = new File(AppState.getInstance().dataDir, file1.getName());
                DocumentUtil.copyFile(file1, outFile);

                Logger.info("FileActivity", String.format("Deleting old app_appData/%s", file1.getName()));

                file1.delete();

            }
        }


        // Listed again because the move above changed the folder's contents.
        files1 = query.listFiles();

        if (files1 != null) {
            for (File file1 : files1) {

                // The old script.css, the scripts and the images folder are deleted, files first
                // and then the emptied folder. updateSupportFiles supplies current copies in
                // workDir.
                if (file1.getName().equals("script.css") || file1.getName().endsWith(".js")) {

                    Logger.info("FileActivity", String.format("Deleting old app_appData/%s", file1.getName()));

                    file1.delete();

                } else if (file1.isDirectory() && file1.getName().equals("images")) {

                    Logger.info("FileActivity", String.format("Deleting old app_appData/%s", file1.getName()));

                    File[] ifiles = file1.listFiles();
                    if (ifiles != null) {
                        for (File ifile : ifiles) {

                            Logger.info("FileActivity", String.format("Deleting old app_appData/%s/%s", file1.getName(), ifile.getName()));

                            ifile.delete();
                        }
                    }

                    file1.delete();
                }
            }
        }


        String[] files = query.list();
        if (files != null) {
            for (String curFile : files) {
                if (curFile.endsWith(".ttf")) {

                    Logger.info("FileActivity", String.format("Deleting old app_appData/%s", curFile));

                    new File(AppState.getInstance().appDir + "/" + curFile).delete();
                }
            }
        }


        // Delete anything left in the old directory.
        File[] remaining = query.listFiles();
        // Whatever remains is deleted. File.delete fails on a non-empty folder, so any such folder
        // stays, and with it the parent folder below.
        if (remaining != null) {
            for (File file : remaining) {
                file.delete();
            }
        }

        // Now can delete directory.
        query.delete();
    }


    /**
     * Copies a shared document into tempDir as name.fadein and imports it with ImportTask. On
     * success the entry is marked, its import time is set from the temp copy, and syncAll reloads
     * and rechecks the list. Nothing is shown if the stream copy fails.
     */
    void importContent(Uri uri, final String name) {

        try {

            final InputStream inputStream = getContentResolver().openInputStream(uri);

            try {

                File file = new File(AppState.getInstance().tempDir, name + ".fadein");

                final DocumentItem item = new DocumentItem();
                item.name = name;


                // The source is guessed from the content URI's authority prefix; anything
                // unrecognised counts as Device Storage.
                String tag = uri.toString();
                if (tag.startsWith("content://com.google.android")) {
                    item.originName = "Google Drive";
                } else if (tag.startsWith("content://com.dropbox")) {
                    item.originName = "Dropbox";
                } else if (tag.startsWith("content://com.microsoft.skydrive")) {
                    item.originName = "OneDrive";
                } else {
                    item.originName = "Device Storage";
                }


                if (DocumentUtil.copyStreamToFile(inputStream, file)) {

                    // The progress bar doubles as the busy marker that onMenuAction and
                    // showItemMenu check.
                    progressBar.setVisibility(View.VISIBLE);

                    final File importedFile = file;

                    final FileActivity owner = this;

                    new ImportTask(new ImportTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            progressBar.setVisibility(View.INVISIBLE);

                            if (success) {

                                // marked makes the next updateListView rewrite this entry's data
                                // file even if nothing else changed. The imported entry may not be
                                // in the list yet, and then nothing is marked.
                                int i = findDocumentIndex(name);
                                if (i >= 0)
                                    AppState.getInstance().pendingItems.get(i).marked = true;


                                // The import time is the temp copy's file time, written as
                                // importTime, which the status logic compares with the edit time.
                                long timestamp = importedFile.lastModified();
                                setDataFileTime(name + ".data", "importTime", timestamp);
                                setDataFileTime(name + ".data", "timeAdjust", 0);

                                DocumentUtil.showSnackbar(listView, String.format("Imported '%s'", name));

                                syncAll();
                            } else {
                                DocumentUtil.showAlert(owner, "Import Error", "Unable to import.");
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.INVISIBLE);
                            DocumentUtil.showAlert(owner, "Import Error", "Import incomplete due to error.");
                        }
                    }).execute(file.getPath(), item);
                }


            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable ignore) {
                    }
                }
            }

        } catch (IOException e) {
            Logger.error("FileActivity", "doHandleContent: IOException for: " + uri);
        }
    }


    /**
     * Dispatches drawer menu ids. Settings and recovery start child activities with codes 101 and
     * 102. The four storage entries open the file picker at that provider's current path with
     * request 200, unless an import or export is already running.
     */
    void onMenuAction(int itemId) {
        switch (itemId) {
            case R.id.action_settings:
                startActivityForResult(new Intent(this, PrefsActivity.class), 101);
                break;

            case R.id.action_help:
                openHelp();
                break;

            case R.id.action_recover:
                Intent recovery = new Intent(FileActivity.this, RecoverActivity.class);
                startActivityForResult(recovery, 102);
                break;

            case R.id.action_upgrade:
                showUpgradeDialog();
                break;

            case R.id.action_about:

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(AppState.getInstance().appFullName)
                        .setMessage("Version " + AppState.getInstance().version + "\n\n" + getResources().getString(R.string.about_title) + " " + getResources().getString(R.string.about_subtitle) + "\n\n" + getResources().getString(R.string.about_copyright))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setNeutralButton(getResources().getString(R.string.about_website), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getResources().getString(R.string.about_website)));
                                startActivity(launchBrowser);
                            }
                        }).show();

                break;

            case R.id.action_googledrive:
            case R.id.action_dropbox:
            case R.id.action_onedrive:
            case R.id.action_device: {

                // A visible progress bar means a task is running, so the pick is ignored rather
                // than queued.
                if (progressBar.getVisibility() == View.VISIBLE)
                    break;

                String provider = "";

                if (itemId == R.id.action_googledrive)
                    provider = "Google Drive";
                else if (itemId == R.id.action_dropbox)
                    provider = "Dropbox";
                else if (itemId == R.id.action_onedrive)
                    provider = "OneDrive";
                else
                    provider = "Device Storage";


                Intent i = new Intent(this, PickerActivity.class);

                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                // The picker extras ask for single selection of one file with no folder creation,
                // and the chosen provider name travels with the intent.
                i.putExtra("nononsense.intent.SINGLE_CLICK", true);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                i.putExtra("nononsense.intent.MODE", 0);

                SourceProvider mediaProvider = ProviderRegistry.getInstance().getProvider(this, provider);
                i.putExtra("nononsense.intent.START_PATH", mediaProvider.getCurrentPath());
                i.putExtra("provider", provider);

                startActivityForResult(i, 200);

                break;
            }

        }

    }

    /**
     * Copies the page's stylesheet, scripts, note icon and all bundled fonts into workDir,
     * removing the old fonts first. Called from onCreate when the build number has increased, and
     * on every launch in premium builds.
     */
    void updateSupportFiles() {

        Logger.info("FileActivity", "New version requires support file update");

        copyAssetTo("script.css", AppState.getInstance().workDir);
        copyAssetTo("script.js", AppState.getInstance().workDir);
        copyAssetTo("jquery.js", AppState.getInstance().workDir);
        copyAssetTo("images/note_icon.png", AppState.getInstance().workDir);

        deleteExistingFonts();
        copyAssetTo("fonts/*.ttf", AppState.getInstance().workDir);
    }

    /**
     * Opens the script editor with request 100. Locked or read-only entries open read-only and
     * never in inline mode. Otherwise inline mode follows the inline_editing preference, which
     * defaults to on, and is forced off below Android 4.4.
     */
    void openDocument(DocumentItem item) {

        DocumentUtil.prepareDocumentFile(new File(AppState.getInstance().dataDir, item.name + ".data"));

        Intent scriptIntent = new Intent(this, ScriptActivity.class);
        scriptIntent.putExtra("name", item.name);
        scriptIntent.putExtra("readOnly", item.modified||item.queued);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean inlineMode = !item.modified && !item.queued ? sp.getBoolean("inline_editing", true) : false;
        if (AppState.getInstance().androidVersion < 4.4)
            inlineMode = false;

        scriptIntent.putExtra("inline", inlineMode);
        startActivityForResult(scriptIntent, 100);
    }

    /**
     * Renames selectedItem's .data and .html files, and its .fadein when present, to name within
     * dataDir. Success updates the entry's name in place; either way the list is refreshed.
     */
    void renameDocument(String name) {

        Logger.debug("FileActivity", "doRename(): " + name);


        if (name.isEmpty())
            return;

        File dataFile = new File(AppState.getInstance().dataDir, selectedItem.name + ".data");
        boolean dataRename = dataFile.renameTo(new File(AppState.getInstance().dataDir, name + ".data"));

        File htmlFile = new File(AppState.getInstance().dataDir, selectedItem.name + ".html");
        boolean htmlRename = htmlFile.renameTo(new File(AppState.getInstance().dataDir, name + ".html"));

        boolean fadeInRename = true;

        File fadeinFile = new File(AppState.getInstance().dataDir, selectedItem.name + ".fadein");
        if (fadeinFile.exists())
            fadeInRename = fadeinFile.renameTo(new File(AppState.getInstance().dataDir, name + ".fadein"));

        if (dataRename && htmlRename && fadeInRename) {

            DocumentUtil.showSnackbar(listView, String.format("Renamed '%s'", name));

            // selectedItem is the list entry itself when reached from the item menu, so this
            // renames the row without a rescan.
            selectedItem.name = name;

            updateListView();

        } else {
            DocumentUtil.showAlert(this, "Rename Failed", "Unable to rename document.");

            updateListView();
        }
    }

    /**
     * Exact, case-sensitive name match; returns the first matching index, or -1 when none matches.
     */
    int findDocumentIndex(String name) {
        for (int i = 0; i < AppState.getInstance().pendingItems.size(); i++)
            if (name.equals(AppState.getInstance().pendingItems.get(i).name))
                return i;

        return -1;
    }

    /**
     * Imports a shared file, asking first when a document with the same name already exists.
     * Locked documents cannot be overwritten, and cancelling the overwrite closes this activity.
     */
    void confirmImport(final Uri uri, final String name) {

        Logger.debug("FileActivity", "handleContent: " + uri);

        // Check for duplicate name


        rebuildFileList();

        for (final DocumentItem item : AppState.getInstance().pendingItems) {

            if (item.name.equals(name)) {
                final String path = DocumentUtil.stripExtension(name) + ".data";
                // The name counts as taken only when there is both a list entry and its .data file
                // on disk.
                if (new File(AppState.getInstance().dataDir, path).exists()) {

                    if (item.queued) {

                        DocumentUtil.showAlert(this, "Document Locked", "Unable to overwrite locked document.");

                    } else {
                        new AlertDialog.Builder(FileActivity.this)
                                .setTitle("Import")
                                .setMessage(String.format("'%s' already exists in %s. Overwrite it?", name, AppState.getInstance().appFullName))
                                .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        importContent(uri, name);

                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Cancel closes the whole screen, not just the dialog.
                                        FileActivity.this.finish();

                                    }
                                }).show();
                    }

                    return;
                }
            }
        }


        importContent(uri, name);
    }

    /**
     * Asks before deleting. DocumentUtil.deleteDocument gets the .data path. On success the entry is
     * removed from the list in place and the list is refreshed.
     */
    void deleteDocument(DocumentItem item) {
        final String name = item.name;

        if (name.isEmpty())
            return;

        // Check for locked document
        int i = findDocumentIndex(name);
        // queued is the lock flag, and locked documents are refused before any dialog opens.
        if (i >= 0 && AppState.getInstance().pendingItems.get(i).queued) {
            DocumentUtil.showAlert(FileActivity.this, "Document Locked", "Cannot delete a locked document.");
            return;
        }

        new AlertDialog.Builder(FileActivity.this)
                .setTitle(String.format("Delete '%s'", name))
                .setMessage("Are you sure you want to delete this document?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        File dataFile = new File(AppState.getInstance().dataDir, name + ".data");

                        boolean deleteResult = DocumentUtil.deleteDocument(dataFile);

                        if (deleteResult) {
                            DocumentUtil.showSnackbar(listView, String.format("Deleted '%s'", name));

                            // Removal while iterating is allowed because pendingItems is
                            // copy-on-write. The loop stops at the first entry with selectedItem's
                            // name.
                            for (DocumentItem item : AppState.getInstance().pendingItems) {
                                if (item.name.equals(selectedItem.name)) {
                                    item.name = name;

                                    AppState.getInstance().pendingItems.remove(item);

                                    updateListView();

                                    break;
                                }
                            }

                        } else {
                            DocumentUtil.showAlert(FileActivity.this, "Delete Failed", "Unable to delete document.");
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Builds the per-document action dialog. Each action gets a position only if it applies to the
     * entry, and the click handler compares the clicked position with those indices. Example: an
     * unlocked, editable entry with inline editing on, no update or export status and a
     * non-premium build gets Rename 0, Duplicate 1, Lock 2, Element Editing 3, Print 4, Export
     * to... 5 and Delete 6.
     */
    public void showItemMenu(int position) {

        // A negative position or a running task leaves a blank selectedItem and shows no menu.
        if (position < 0) {
            selectedItem = new DocumentItem(true);
            return;
        }

        selectedItem = AppState.getInstance().pendingItems.get(position);

        if (progressBar.getVisibility() == View.VISIBLE) {
            selectedItem = new DocumentItem(true);
            return;
        }

        // Element Editing is offered only when inline editing is in use. Without it, a normal open
        // already passes inline false, just as openElementEditing does.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean inlineMode = sp.getBoolean("inline_editing", true);
        if (AppState.getInstance().androidVersion < 4.4)
            inlineMode = false;

        int pos = 0;

        dumpIndex = -1;

        unusedIndex = -1;
        updateIndex = -1;
        unlockIndex = -1;
        renameIndex = -1;
        printIndex = -1;
        lockIndex = -1;
        exportToIndex = -1;
        exportIndex = -1;
        elementIndex = -1;
        duplicateIndex = -1;
        deleteIndex = -1;

        menuTitles = new ArrayList<String>();
        menuIcons = new ArrayList<Integer>();

        // Update appears for entries whose source copy changed while the local one did not
        // (archived), unless the entry is locked.
        if (selectedItem.archived && !selectedItem.queued) {
            menuTitles.add(String.format("Update from %s", selectedItem.originName));
            menuIcons.add(R.drawable.detail_update);
            updateIndex = pos++;
        }

        // Export to the source appears only for pinned entries: those whose local edit is newer
        // and whose source has not moved since the last import or export.
        if (selectedItem.pinned) {
            menuTitles.add(String.format("Export to %s", selectedItem.originName));
            menuIcons.add(R.drawable.detail_export);
            exportIndex = pos++;
        }

        if (!selectedItem.modified && !selectedItem.queued) {
            menuTitles.add("Rename");
            menuIcons.add(R.drawable.detail_rename);
            renameIndex = pos++;
        }

        menuTitles.add("Duplicate");
        menuIcons.add(R.drawable.detail_duplicate);
        duplicateIndex = pos++;

        if (selectedItem.queued) {
            menuTitles.add("Unlock");
            menuIcons.add(R.drawable.detail_unlock);
            unlockIndex = pos++;
        } else {
            menuTitles.add("Lock");
            menuIcons.add(R.drawable.detail_lock);
            lockIndex = pos++;
        }

        if (!selectedItem.modified && !selectedItem.queued && inlineMode) {
            menuTitles.add("Element Editing");
            menuIcons.add(R.drawable.detail_element);
            elementIndex = pos++;
        }

        menuTitles.add("Print");
        menuIcons.add(R.drawable.detail_print);
        printIndex = pos++;

        if (!selectedItem.modified) {
            menuTitles.add("Export to...");
            menuIcons.add(R.drawable.detail_export_to);
            exportToIndex = pos++;
        }

        if (!selectedItem.queued) {
            menuTitles.add("Delete");
            menuIcons.add(R.drawable.detail_delete);
            deleteIndex = pos++;
        }

        if (AppState.getInstance().isPremium) {
            menuTitles.add("Dump for Debugging");
            menuIcons.add(R.drawable.detail_blank);
            dumpIndex = pos++;
        }

        new AlertDialog.Builder(FileActivity.this)
                .setTitle(selectedItem.name)
                .setAdapter(new IconArrayAdapter(this, menuTitles, menuIcons), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Clicks are ignored for a blank selection or an empty menu.
                        if (which < 0 || menuTitles.size() == 0 || selectedItem.name.isEmpty())
                            return;

                        if (which == deleteIndex) {
                            deleteDocument(selectedItem);
                        } else if (which == duplicateIndex) {
                            duplicateDocument(selectedItem);
                        } else if (which == elementIndex) {
                            openElementEditing(selectedItem);
                        } else if (which == exportIndex) {
                            exportItem(selectedItem);
                        } else if (which == exportToIndex) {
                            showExportDialog();
                        } else if (which == lockIndex || which == unlockIndex) {
                            toggleLock(selectedItem);
                        } else if (which == renameIndex) {
                            renameDialog(selectedItem);
                        } else if (which == updateIndex) {
                            updateDocument(selectedItem);
                        } else if (which == printIndex) {
                            showPrintPreview(selectedItem);
                        } else if (which == dumpIndex) {
                            dumpDocument(selectedItem);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

    }

    /**
     * Copies the document's files from dataDir to externalDir; the menu offers this only in
     * premium builds.
     */
    void dumpDocument(DocumentItem item) {

        String path = AppState.getInstance().externalDir;

        boolean copyResult = DocumentUtil.copyDocument(item.name, AppState.getInstance().dataDir, path);

        if (copyResult) {
            DocumentUtil.showSnackbar(listView, "Dumped to: " + path);
        } else {
            DocumentUtil.showAlert(this, "Unable to Dump", String.format("Unable to dump '%s' to: %s", item.name, path));
        }
    }

    /**
     * Copies a document under the first free name among ' copy', ' copy 2', ' copy 3' and so on,
     * judged by whether the .data file exists in dataDir. The copy's sourceID is cleared, and its
     * list entry starts with an empty source path and ID. If any file copy fails, the partial
     * copies are removed.
     */
    void duplicateDocument(DocumentItem item) {
        // Find a unique name for the copy
        String namePart = " copy";
        int attempts = 1;
        while (new File(AppState.getInstance().dataDir, item.name + namePart + ".data").exists()) {
            if (attempts == 1)
                namePart = String.format(Locale.getDefault(), " copy %d", ++attempts);
            else
                namePart = String.format(Locale.getDefault(), " copy %d", ++attempts);
        }

        // Do the copy of data and html files, then reset export info
        File inFile1 = new File(AppState.getInstance().dataDir, item.name + ".data");
        File outFile1 = new File(AppState.getInstance().dataDir, item.name + namePart + ".data");
        boolean copyResult1 = DocumentUtil.copyFile(inFile1, outFile1);

        File inFile2 = new File(AppState.getInstance().dataDir, item.name + ".html");
        File outFile2 = new File(AppState.getInstance().dataDir, item.name + namePart + ".html");
        boolean copyResult2 = DocumentUtil.copyFile(inFile2, outFile2);

        File inFile3 = new File(AppState.getInstance().dataDir, item.name + ".fadein");
        File outFile3 = new File(AppState.getInstance().dataDir, item.name + namePart + ".fadein");
        boolean copyResult3 = true;
        if (inFile3.exists())
            copyResult3 = DocumentUtil.copyFile(inFile3, outFile3);

        if (copyResult1 && copyResult2 && copyResult3) {

            // The list entry is added only when clearing sourceID succeeded. Otherwise the files
            // stay on disk and appear after the next rescan.
            boolean dataResult = setDataFileString(item.name + namePart + ".data", "sourceID", "");

            if (dataResult) {

                DocumentItem duplicate = new DocumentItem(true);
                duplicate.name = item.name + namePart;
                duplicate.originName = item.originName;
                duplicate.previewName = "";
                duplicate.notes = "";

                AppState.getInstance().pendingItems.add(duplicate);

                DocumentUtil.showSnackbar(listView, String.format("Duplicated '%s'", item.name));

                updateListView();
            }

        } else {

            if (outFile1.exists())
                outFile1.delete();
            if (outFile2.exists())
                outFile2.delete();
            if (outFile3.exists())
                outFile3.delete();

            DocumentUtil.showAlert(this, "Unable to Duplicate", String.format("Unable to duplicate '%s'.", item.name));
        }
    }


    /**
     * Exports to the source path the entry came from. When the local copy is newer, the export
     * runs at once. Otherwise overwriteMessage supplies a warning to confirm, and an empty message
     * means no confirmation is needed.
     */
    void exportItem(final DocumentItem item) {

        AppState.getInstance().currentItem = new DocumentItem(false);


        if (item.originName.isEmpty() || item.previewName.isEmpty())
            return;

        if (item.versionState.equals("newer")) {
            exportDocument(item, item.previewName, item.originName);
        } else {
            String message = item.overwriteMessage(item.originName);

            if (!message.isEmpty()) {

                new AlertDialog.Builder(FileActivity.this)
                        .setTitle("Export")
                        .setMessage(message)
                        .setPositiveButton("Export", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exportDocument(item, item.previewName, item.originName);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            } else {
                exportDocument(item, item.previewName, item.originName);
            }
        }
    }

    /**
     * Lists each authenticated cloud provider, then Device Storage and Share. Example: with only
     * Dropbox linked, the rows are Dropbox 0, Device Storage 1 and Share... 2, so shareIndex is 2
     * and a click on row 1 falls through to Device Storage.
     */
    void showExportDialog() {

        AppState.getInstance().currentItem = new DocumentItem(false);

        ArrayList<String> providers = new ArrayList<String>();
        int googleIndex = -1, dropboxIndex = -1, oneDriveIndex = -1, shareIndex;

        int index = 0;

        if (ProviderRegistry.getInstance().getProvider(FileActivity.this, "Google Drive").isAuthenticated()) {
            providers.add("Google Drive");
            googleIndex = index++;
        }

        if (ProviderRegistry.getInstance().getProvider(FileActivity.this, "Dropbox").isAuthenticated()) {
            providers.add("Dropbox");
            dropboxIndex = index++;
        }

        if (ProviderRegistry.getInstance().getProvider(FileActivity.this, "OneDrive").isAuthenticated()) {
            providers.add("OneDrive");
            oneDriveIndex = index++;
        }

        providers.add("Device Storage");
        shareIndex = index + 1;
        providers.add("Share...");

        final int googleIdx = googleIndex, dropboxIdx = dropboxIndex, oneDriveIdx = oneDriveIndex;
        final FileActivity owner = this;

        new AlertDialog.Builder(FileActivity.this)
                .setTitle("Export To")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setItems(providers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        if (which == shareIndex) {
                            shareDocument(selectedItem);
                            return;
                        }


                        SourceProvider mediaProvider;

                        if (which == googleIdx)
                            mediaProvider = ProviderRegistry.getInstance().getProvider(owner, "Google Drive");
                        else if (which == dropboxIdx)
                            mediaProvider = ProviderRegistry.getInstance().getProvider(owner, "Dropbox");
                        else if (which == oneDriveIdx)
                            mediaProvider = ProviderRegistry.getInstance().getProvider(owner, "OneDrive");
                        else
                            mediaProvider = ProviderRegistry.getInstance().getProvider(owner, "Device Storage");


                        Intent i = new Intent(owner, PickerActivity.class);

                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                        i.putExtra("nononsense.intent.SINGLE_CLICK", true);
                        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                        // The picker runs in save mode with the file name fixed and overwriting
                        // allowed. Its start path is the provider's current folder plus the
                        // document's name, and the result arrives as request 300.
                        i.putExtra("android.intent.extra.ALLOW_EXISTING_FILE", true);
                        i.putExtra("nononsense.intent.MODE", 3);
                        i.putExtra("nononsense.intent.MY_READONLY_FILENAME", true);

                        String path = mediaProvider.getCurrentPath();
                        if (!path.endsWith("/"))
                            path += "/";

                        i.putExtra("nononsense.intent.START_PATH", path + selectedItem.name + ".fadein");
                        i.putExtra("provider", mediaProvider.getProviderName());


                        startActivityForResult(i, 300);


                    }
                })
                .show();
    }


    void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }


    /**
     * Flips the locked key in the data file and refreshes; a missing, empty or unparseable file
     * changes nothing. The lock state shows through updateListView's queued flag, not through this
     * method.
     */
    void toggleLock(final DocumentItem item) {
        String name = item.name;

        Logger.debug("FileActivity", "onLockUnlock(): " + name);


        if (name.isEmpty())
            return;

        File dataFile = new File(AppState.getInstance().dataDir, name + ".data");

        String data = DocumentUtil.readText(dataFile.getPath());
        if (data.isEmpty())
            return;

        boolean locked = false;
        boolean needsUpdate = false;

        try {

            JSONObject json = new JSONObject(data);
            locked = !json.optBoolean("locked", false);

            json.put("locked", locked);
            data = json.toString();

            DocumentUtil.writeText(dataFile.getPath(), data);
            needsUpdate = true;

        } catch (JSONException e) {
            Logger.error("FileActivity", "JSONException for: " + name + ".data");
        }

        if (needsUpdate) {

            DocumentUtil.showSnackbar(listView, String.format("%s '%s'", locked ? "Locked" : "Unlocked", name));

            updateListView();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);


        // When the editor closes, the list is refreshed one second later rather than at once.
        if (requestCode == 100) {

            new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    updateListView();
                }
            }.start();


        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {

            // A recovery that reports success triggers a full rescan and sync.
            syncAll();

        } else if (requestCode == 200) {

            // Picker import: the picker returns the downloaded file path and the chosen entry. On
            // success the import stamps importTime from the download's file time, marks demo
            // imports read-only and syncs. It clears tempDir whatever the outcome.
            if (resultCode == Activity.RESULT_OK) {

                if (resultData == null)
                    return;

                String path = resultData.getStringExtra("downloadedPath");
                final DocumentItem item = (DocumentItem) resultData.getSerializableExtra("item");
                final String downloadedPath = path;

                if (path == null || path.isEmpty() || item == null)
                    return;


                progressBar.setVisibility(View.VISIBLE);

                new ImportTask(new ImportTask.Callback() {
                    @Override
                    public void onResult(boolean success) {

                        progressBar.setVisibility(View.INVISIBLE);

                        if (success) {
                            long timestamp = new File(downloadedPath).lastModified();
                            setDataFileTime(item.name + ".data", "importTime", timestamp);
                            setDataFileTime(item.name + ".data", "timeAdjust", 0);

                            if (AppState.getInstance().isDemo)
                                setDataFileString(item.name + ".data", "readOnly", "true");

                            DocumentUtil.showSnackbar(listView, String.format("Imported '%s' from %s", item.name, item.originName));

                            syncAll();
                        } else {
                            DocumentUtil.showAlert(getBaseContext(), "Import Error", "Unable to import.");
                        }

                        DocumentUtil.clearTempDir();
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.INVISIBLE);
                        DocumentUtil.showAlert(getBaseContext(), "Import Error", "Import incomplete due to error.");

                        DocumentUtil.clearTempDir();
                    }
                }).execute(path, item);
            }

        } else if (requestCode == 300) {

            // Export destination chosen: the result's data URI gives the target path, and the
            // optional source extra gives the provider, defaulting to Device Storage.
            if (resultCode == Activity.RESULT_OK) {

                // The result data contains a URI for the document the user selected.
                if (resultData != null) {

                    Uri uri = resultData.getData();


                    String source = "Device Storage";

                    if (resultData.getStringExtra("source") != null) {
                        source = resultData.getStringExtra("source");
                    }

                    if (uri != null) {

                        String path = uri.getPath();

                        // From Android 10, device-storage targets keep the full URI string instead
                        // of only its path part.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (source.equals("Device Storage"))
                                path = uri.toString();
                        }

                        final String tag = path;
                        final String name = source;

                        // Uses selectedItem, so this depends on the selection made before
                        // showExportDialog; a non-empty overwrite message asks the user first.
                        String message = selectedItem.overwriteMessage(source);

                        if (message.isEmpty()) {
                            exportDocument(selectedItem, path, source);
                        } else {

                            new AlertDialog.Builder(FileActivity.this)
                                    .setTitle("Export")
                                    .setMessage(message)
                                    .setPositiveButton("Export", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            exportDocument(selectedItem, tag, name);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                        }

                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires up the drawer, toolbar and floating button. It then runs folder cleanup, first-run
        // setup and support-file updates, creates the list and, when launched with a .fadein file,
        // offers to import it. The list itself is filled on the first onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                if (drawerLayout != null)
                    drawerLayout.closeDrawers();

                onMenuAction(menuItem.getItemId());

                return true;
            }
        });


        // The Upgrade item is kept only in demo builds.
        if (!AppState.getInstance().isDemo)
            navigationView.getMenu().removeItem(R.id.action_upgrade);


        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        fab = findViewById(R.id.floatingActionButton);


        drawerToggle = null;

        // The drawer toggle exists only on smaller screens. Without it drawerToggle stays null,
        // and syncState below is skipped.
        if (!AppState.getInstance().isLargeScreen)
        {
            drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close)
            {
                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerOpened(View view) {
                }
            };


            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.addDrawerListener(drawerToggle);
        }


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout != null)
                    drawerLayout.closeDrawers();
                showNewDocumentDialog();
            }
        });


        if (actionBar != null)
            actionBar.setTitle(AppState.getInstance().appFullName);

        if (drawerToggle != null)
            drawerToggle.syncState();

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh runs a full sync, and the sync timer stops its spinner.
        swipeRefresh.setOnRefreshListener(this::syncAll);


        cleanUpFolders();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // first_run is set true only after setup finishes, so setup runs again on the next launch
        // if the app stops during it.
        if (!sp.getBoolean("first_run", false)) {
            runFirstRunSetup();
            sp.edit().putBoolean("first_run", true).apply();
        }

        int count = sp.getInt("launch_count", 0);
        sp.edit().putInt("launch_count", ++count).apply();


        boolean needsSupportUpdate = AppState.getInstance().isPremium;


        int currentBuild = sp.getInt("last_buildnum", 0);
        // Premium builds refresh support files on every launch. Other builds do so only when the
        // stored build number is lower than the current one, which is then saved.
        if (currentBuild < AppState.getInstance().buildNumber || needsSupportUpdate) {

            updateSupportFiles();

            sp.edit().putInt("last_buildnum", AppState.getInstance().buildNumber).apply();
        }


        setupListView(); // Also creates AppState.getInstance().pendingItems


        startupSyncPending = true;


        Intent intent = getIntent();
        if (intent == null)
            return;


        Uri uri = intent.getData();
        if (uri != null) {

            // The display name comes from the provider's OpenableColumns.DISPLAY_NAME column. The
            // Untitled fallback, made unique by trying 'Untitled', 'Untitled 0', 'Untitled 1' and
            // so on, is used only when that column is missing.
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {

                c.moveToFirst();
                int index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                String name = "Untitled";
                int untitledCount = 0;
                while (findDocumentIndex(name) >= 0)
                    name = String.format(Locale.getDefault(), "Untitled %d", untitledCount++);
                if (index >= 0)
                    name = c.getString(index);


                // Only .fadein files are imported; the name is made file-safe and stripped of its
                // extension, and the intent's data is cleared once handled.
                if (name.endsWith(".fadein")) {
                    confirmImport(uri, DocumentUtil.stripExtension(DocumentUtil.toSafeName(name)));

                    intent.setData(null);
                }

                c.close();
            }
        }

        super.onNewIntent(intent);


    }

    @Override
    protected void onDestroy() {
        // Temporary and leftover files are also cleared when the activity is destroyed.
        cleanUpFolders();

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        // The first resume after onCreate loads the list, either through a full sync or a plain
        // rescan, depending on the startup_sync preference. Later resumes only recompute statuses
        // for the entries already listed.
        super.onResume();


        // Start a background sync if requested

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (startupSyncPending) {

            boolean sync = sp.getBoolean("startup_sync", false);
            if (sync) {
                swipeRefresh.setRefreshing(true);
                syncAll();
            } else {
                rebuildFileList();
                updateListView();
            }
            startupSyncPending = false;
        } else {
            updateListView();
        }
    }


    void showNewDocumentDialog() {

        final EditText input = new EditText(FileActivity.this);
        input.setSingleLine(true);
        int RAW = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        input.setInputType(RAW);

        final FileActivity owner = this;

        new AlertDialog.Builder(FileActivity.this)
                .setTitle("New Document")
                .setMessage("Enter the new document name:")
                .setView(input)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Trimmed and stripped of slashes so the name stays a single file name
                        // inside dataDir. Example: ' My/Script ' becomes 'MyScript'.
                        String name = input.getText().toString().trim().replace("/", "");

                        if (name.isEmpty()) {
                            DocumentUtil.showAlert(owner, "Empty Name", "The document name cannot be empty.");
                            return;
                        }


                        // Case insensitive search for matching name
                        boolean foundMatch = false;
                        // Case-insensitive match against the listed entries, so 'draft' is refused
                        // when 'Draft' exists.
                        for (DocumentItem item : AppState.getInstance().pendingItems) {
                            if (name.toLowerCase().equals(item.name.toLowerCase())) {
                                foundMatch = true;
                                DocumentUtil.showAlert(owner, "Document Exists", "A document with that name exists.");
                                break;
                            }
                        }

                        if (!foundMatch && !createNewDocument(name))
                            DocumentUtil.showAlert(owner, "New Document Failed", "Unable to create new document.");

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

    }

    void openItem(final DocumentItem item) {

        // A stale, editable entry gets a warning before opening. Locked or read-only entries open
        // read-only without it.
        if (item.versionState.equals("older") && !item.queued && !item.modified) {

            new AlertDialog.Builder(FileActivity.this)
                    .setTitle("Open Without Updating")
                    .setMessage(String.format("%s copy of '%s' is newer. Edit %s copy without updating?", item.originName, item.name, AppState.getInstance().appFullName))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            openDocument(item);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

        } else {
            openDocument(item);
        }

    }

    /**
     * Same editor launch as openDocument, but always with inline editing off and without preparing
     * the data file first.
     */
    void openElementEditing(DocumentItem item)
    {
        Intent scriptIntent = new Intent(this, ScriptActivity.class);
        scriptIntent.putExtra("name", item.name);
        scriptIntent.putExtra("readOnly", item.modified||item.queued);
        scriptIntent.putExtra("inline", false);
        startActivityForResult(scriptIntent, 100);
    }

    /**
     * Prints a document by copying it into workDir and loading that html into an offscreen
     * WebView. Once the page has loaded, it applies the page colour, 12pt size and font
     * preferences through the JS bridge, then hands the WebView's print adapter to PrintManager.
     */
    void showPrintPreview(DocumentItem b) {
        DocumentUtil.copyToWorkDir(b.name);

        final FileActivity owner = this;

        printWebView = new ScriptWebView(this);

        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Skip for versions earlier than Kitkat
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    return;

                // Configure and start JS bridge...
                final ScriptJsBridge js = new ScriptJsBridge(printWebView, null);

                printWebView.setJavascriptInterface(js);

                // Initialize defaults
                String platform = AppState.getInstance().isLargeScreen ? "android" + "/" + "tablet" : "android";
                js.eval(String.format("initPlatform('%s')", platform));
                js.eval("$('body').css({opacity: 1.0})");
                js.eval("setPageColor('#ffffff')");
                js.getEval("document.getElementById('body').style.fontSize = '12pt'");


                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(owner);

                boolean bold = sp.getBoolean("bold_scene_headings", false);

                // The font and the bold scene-heading choice come from preferences, with bold off
                // by default.
                String font = sp.getString("font", "Droid Sans Mono");

                js.getEval(String.format("setScriptFont('%s', %s)", font, bold ? "true" : "false"));


                // Find a PrintManager instance
                PrintManager printManager = (PrintManager) owner.getSystemService(Context.PRINT_SERVICE);

                if (printManager != null) {

                    PrintDocumentAdapter printAdapter;

                    // From Lollipop the adapter takes the document name for the print job; older
                    // releases use the no-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        printAdapter = printWebView.createPrintDocumentAdapter(b.name);
                    else
                        printAdapter = printWebView.createPrintDocumentAdapter();


                    // Build a print job with name and adapter instances
                    printManager.print(getString(R.string.app_name) + " Document",
                            printAdapter, new PrintAttributes.Builder().build());
                }

                printWebView = null;
            }
        });

        printWebView.loadUrl("file://" + AppState.getInstance().workDir + "/" + b.name + ".html");
    }


    /**
     * Asks for a new name for item and renames through renameDocument, which acts on selectedItem.
     * It refuses locked or read-only entries and names already in the list, compared
     * case-insensitively.
     */
    void renameDialog(final DocumentItem item) {
        String name = item.name;

        if (name.isEmpty())
            return;

        // Check for locked document
        int i = findDocumentIndex(name);
        if (i >= 0) {

            DocumentItem item2 = AppState.getInstance().pendingItems.get(i);
            if (item2.queued) {
                DocumentUtil.showAlert(this, "Document Locked", "Cannot rename a locked document.");
                return;
            }
            if (item2.modified) {
                DocumentUtil.showAlert(this, "Read-Only Document", "Cannot rename a read-only document.");
                return;
            }
        }


        final EditText input = new EditText(FileActivity.this);
        input.setSingleLine(true);
        int RAW = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        input.setInputType(RAW);
        input.setText(name);
        input.setSelection(name.length());

        final FileActivity owner = this;

        new AlertDialog.Builder(FileActivity.this)
                .setTitle(String.format("Rename '%s'", name))
                .setMessage("Enter the new name:")
                .setView(input)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Same cleanup as for new documents: trimmed, with slashes removed.
                        String name = input.getText().toString().trim().replace("/", "");

                        if (name.isEmpty()) {
                            DocumentUtil.showAlert(owner, "Empty Name", "The name cannot be empty.");
                            return;
                        }


                        // Case insensitive search for matching name
                        boolean foundMatch = false;
                        // The current name also matches, so entering the unchanged name, or
                        // changing only its case, is refused.
                        for (DocumentItem item : AppState.getInstance().pendingItems) {
                            if (name.toLowerCase().equals(item.name.toLowerCase())) {
                                foundMatch = true;
                                DocumentUtil.showAlert(owner, "Name Exists", "A document with that name already exists.");
                                break;
                            }
                        }

                        if (!foundMatch)
                            renameDocument(name);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

    }

    /**
     * Exports the item to a shareable file, copies it into filesDir and offers it through the
     * system share chooser. FileProvider can serve the file only if filesDir is among the
     * provider's configured paths. Nothing happens if the export or the copy fails.
     */
    void shareDocument(DocumentItem item)
    {
        ShareExporter exporter = new ShareExporter();
        File exportFile = exporter.export(item);

        if (exportFile != null) {

            File file = new File(AppState.getInstance().filesDir, exportFile.getName());
            boolean copyResult = DocumentUtil.copyFile(exportFile, file);

            if (copyResult) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_SUBJECT, item.name);

                Uri uri = FileProvider.getUriForFile(this, "com.galvitra.fadeinmobilefree.provider", file);

                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    Intent chooser = Intent.createChooser(intent, "Share");

                    startActivity(chooser);
                } else {
                    Logger.error("FileActivity", "onShare: No provider found for: " + "com.galvitra.fadeinmobilefree.provider");
                }
            }
        }
    }

    /**
     * Downloads the item's source copy and re-imports it on a worker thread; unrecognised origins
     * use Device Storage. UpdateThread reports back on the main thread, where views must be touched.
     */
    void updateDocument(final DocumentItem item) {


        String name = item.name;

        Logger.debug("FileActivity", "onUpdate(): " + item.previewName);


        progressBar.setVisibility(View.VISIBLE);


        SourceProvider provider;

        // Known cloud origins map to their provider; any other origin, including an empty one,
        // uses Device Storage.
        switch (item.originName) {
            case ("Google Drive"):
                provider = ProviderRegistry.getInstance().getProvider(FileActivity.this, "Google Drive");
                break;

            case ("Dropbox"):
                provider = ProviderRegistry.getInstance().getProvider(FileActivity.this, "Dropbox");
                break;

            case ("OneDrive"):
                provider = ProviderRegistry.getInstance().getProvider(FileActivity.this, "OneDrive");
                break;

            default:
                provider = ProviderRegistry.getInstance().getProvider(FileActivity.this, "Device Storage");
                break;
        }


        final Handler handler = new Handler(getMainLooper());


        new UpdateThread(this, "onUpdate", item, provider, handler, this, this).start();

    }

    /**
     * Explains that documents must be exported first, then offers the full version's store page,
     * built from the app_fullversion_id string.
     */
    void showUpgradeDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getResources().getString(R.string.upgrade))
                .setMessage("IMPORTANT: To upgrade, first export any documents from this version.\n\nThen download the full version from Google Play, and import your documents into the full version.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNeutralButton(getResources().getString(R.string.action_upgrade_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + "play.google.com/store/apps/details?id=" + getResources().getString(R.string.app_fullversion_id)));
                        startActivity(launchBrowser);
                    }
                }).show();
    }

    /**
     * Replaces the whole list with one blank entry per .data file in dataDir, named without the
     * extension, then runs updateListView to fill in the status. Like syncAll and updateListView,
     * it is synchronized on the activity. Other files, including orphaned .html or .fadein files,
     * produce no entry.
     */
    synchronized void rebuildFileList() {
        Logger.debug("FileActivity", "rebuildFileList()");
        String[] files = new File(AppState.getInstance().dataDir).list();

        ArrayList<String> set = new ArrayList<String>();

        if (files != null)
            for (String file : files) {
                if (file.endsWith(".data")) {
                    Logger.debug("FileActivity", "Added: " + file);
                    set.add(file.substring(0, file.length() - ".data".length()));
                }
            }

        AppState.getInstance().pendingItems.clear();

        for (int i = 0; i < set.size(); i++) {
            Logger.debug("FileActivity", "Adding FileListItem for: " + set.get(i));
            DocumentItem item = new DocumentItem(true);
            item.name = set.get(i);
            item.position = R.color.filelist_comment;

            AppState.getInstance().pendingItems.add(item);
        }


        updateListView();
    }

    /**
     * Writes one string key into a data file in dataDir; name includes the .data extension.
     * Returns true only when the file existed, parsed and was written back.
     */
    boolean setDataFileString(String name, String key, String value) {

        File dataFile = new File(AppState.getInstance().dataDir, name);

        if (dataFile.exists()) {

            JSONObject json = DocumentUtil.readJson(dataFile.getPath());

            if (json != null) {
                try {
                    json.put(key, value);
                    if (DocumentUtil.writeJson(dataFile.getPath(), json))
                        return true;
                } catch (JSONException e) {
                    Logger.error("FileActivity", "setDataFileString failed for: " + name);
                }
            }
        }

        return false;
    }


    /**
     * Writes one long key into a data file in dataDir; name includes the .data extension. Only
     * values above zero are written, so a zero or negative timestamp leaves the file unchanged.
     */
    void setDataFileTime(String name, String key, long timestamp) {

        File dataFile = new File(AppState.getInstance().dataDir, name);

        if (dataFile.exists() && timestamp > 0) {

            JSONObject json = DocumentUtil.readJson(dataFile.getPath());

            if (json != null) {
                try {
                    json.put(key, timestamp);
                    DocumentUtil.writeJson(dataFile.getPath(), json);
                } catch (JSONException e) {
                    Logger.error("FileActivity", "setDataFileTime failed for: " + name);
                }
            }
        }
    }

}
