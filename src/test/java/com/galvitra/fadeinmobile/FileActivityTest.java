package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.fadeinmobilefree.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The document list: start, new, open, the item menu, import and export results, refresh, drawer. */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
    static final String SAMPLE = "Screenplay Sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    FileActivity activity;
    AppState state;

    @Before
    public void setUp() {
        System.setProperty("standin.root", tmp.getRoot().getPath());
        activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        idle();
        state = AppState.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String latestTitle() {
        return ((ShadowAlertDialog) shadowOf(latest())).getTitle().toString();
    }

    static void answer(String text) {
        AlertDialog dialog = latest();
        ((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void menu(String name, String entry) {
        activity.showItemMenu(activity.findDocumentIndex(name));
        int which = activity.menuTitles.indexOf(entry);
        assertTrue(entry, which >= 0);
        shadowOf(latest()).clickOnItem(which);
        idle();
    }

    File data(String name) {
        return new File(state.dataDir, name + ".data");
    }

    String rowText(String name, int id) {
        ListView list = activity.listView;
        View row = list.getAdapter().getView(activity.findDocumentIndex(name), null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void startCopiesTheSampleAndSupportFilesAndListsIt() {
        assertTrue(data(SAMPLE).exists());
        for (String support : new String[] {"script.js", "script.css", "jquery.js", "images/note_icon.png", "fonts/Droid Sans Mono.ttf"}) {
            assertTrue(support, new File(state.workDir, support).exists());
        }
        assertEquals(1, state.pendingItems.size());
        assertEquals(SAMPLE, rowText(SAMPLE, R.id.name));
        assertFalse(rowText(SAMPLE, R.id.timestamp).isEmpty());
        assertEquals("Screenwriter Free", activity.getSupportActionBar().getTitle().toString());
        // Logger appends to logging.txt once file logging is on.
        assertTrue(DocumentUtil.readText(new File(state.externalDir, "logging.txt").getPath()).contains("FileActivity"));
    }

    @Test
    public void cleanUpTrimsRecoveryCopiesAndRemovesLeftovers() throws Exception {
        for (int i = 0; i < 55; i++) {
            String stem = String.format("Old-2024010100%04d", i);
            for (String ext : new String[] {".data", ".html"}) {
                File f = new File(state.recoveryDir, stem + ext);
                write(f, "{}");
                f.setLastModified(1_000_000_000_000L + i * 1000L);
            }
        }
        write(new File(state.dataDir, "Broken.fadein"), "x");
        write(data("Broken"), "{}");
        write(new File(state.workDir, "Old.html"), "x");

        activity.cleanUpFolders();

        String[] left = new File(state.recoveryDir).list((dir, name) -> name.endsWith(".data"));
        assertEquals(50, left.length);
        assertFalse(new File(state.recoveryDir, "Old-20240101000000.data").exists());
        assertTrue(new File(state.recoveryDir, "Old-20240101000054.data").exists());
        assertFalse(data("Broken").exists());
        assertFalse(new File(state.dataDir, "Broken.fadein").exists());
        assertFalse(new File(state.workDir, "Old.html").exists());
        assertTrue(new File(state.workDir, "script.js").exists());
    }

    @Test
    public void newDocumentIsCreatedAndBadNamesAreRefused() throws Exception {
        activity.fab.performClick();
        answer("Draft");
        assertTrue(activity.findDocumentIndex("Draft") >= 0);
        assertTrue(new JSONObject(DocumentUtil.readText(data("Draft").getPath())).optLong("createTime") > 0);
        // The time line is the creation time, not the .data file's (which a lock rewrites).
        String time = rowText("Draft", R.id.timestamp);
        data("Draft").setLastModified(1_000_000_000_000L);
        activity.updateListView();
        assertEquals(time, rowText("Draft", R.id.timestamp));
        assertTrue(DocumentUtil.readText(new File(state.dataDir, "Draft.html").getPath()).contains("FADE IN:"));

        activity.fab.performClick();
        answer("draft");
        assertEquals("Document Exists", latestTitle());
        activity.fab.performClick();
        answer("  ");
        assertEquals("Empty Name", latestTitle());
        assertEquals(2, state.pendingItems.size());
    }

    @Test
    public void tappingARowOpensTheEditorAndAnOlderRowAsksFirst() {
        shadowOf(activity.listView).performItemClick(0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScriptActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(SAMPLE, editor.getStringExtra("name"));
        assertFalse(editor.getBooleanExtra("readOnly", true));
        assertTrue(editor.getBooleanExtra("inline", false));
        // Opening keeps a recovery copy.
        assertEquals(1, new File(state.recoveryDir).list((dir, name) -> name.endsWith(".data")).length);

        DocumentItem item = state.pendingItems.get(0);
        item.versionState = "older";
        activity.openItem(item);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Open Without Updating", latestTitle());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void itemMenuDuplicatesAndRenames() {
        menu(SAMPLE, "Duplicate");
        menu(SAMPLE, "Duplicate");
        assertTrue(data(SAMPLE + " copy").exists());
        assertTrue(data(SAMPLE + " copy 2").exists());

        menu(SAMPLE + " copy", "Rename");
        answer(SAMPLE + " COPY 2");
        assertEquals("Name Exists", latestTitle());
        menu(SAMPLE + " copy", "Rename");
        answer("Pilot");
        assertTrue(data("Pilot").exists());
        assertTrue(new File(state.dataDir, "Pilot.html").exists());
        assertFalse(data(SAMPLE + " copy").exists());
        assertTrue(activity.findDocumentIndex("Pilot") >= 0);
    }

    @Test
    public void lockingTheFirstRowRefusesRenameAndDeleteUntilUnlocked() {
        menu(SAMPLE, "Lock");
        assertTrue(rowText(SAMPLE, R.id.timestamp).endsWith("(locked)"));
        DocumentItem item = state.pendingItems.get(0);
        activity.renameDialog(item);
        assertEquals("Document Locked", latestTitle());
        activity.deleteDocument(item);
        assertEquals("Document Locked", latestTitle());
        activity.showItemMenu(0);
        assertFalse(activity.menuTitles.contains("Delete"));
        assertFalse(activity.menuTitles.contains("Rename"));

        menu(SAMPLE, "Unlock");
        menu(SAMPLE, "Delete");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(data(SAMPLE).exists());
        assertEquals(0, state.pendingItems.size());
        assertEquals(1, new File(state.recoveryDir).list((dir, name) -> name.endsWith(".data")).length);
    }

    @Test
    public void printLoadsTheDocumentPage() {
        menu(SAMPLE, "Print");
        assertTrue(new File(state.workDir, SAMPLE + ".html").exists());
        assertEquals("file://" + state.workDir + "/" + SAMPLE + ".html", shadowOf(activity.printWebView).getLastLoadedUrl());
    }

    @Test
    public void exportToOpensThePickerAndShareSendsTheExportedFile() {
        menu(SAMPLE, "Export to...");
        shadowOf(latest()).clickOnItem(0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, picker.getIntExtra("nononsense.intent.MODE", 0));
        assertEquals("Device Storage", picker.getStringExtra("provider"));
        assertTrue(picker.getStringExtra("nononsense.intent.START_PATH").endsWith("/" + SAMPLE + ".fadein"));

        menu(SAMPLE, "Export to...");
        shadowOf(latest()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galvitra.fadeinmobilefree.provider", uri.getAuthority());
        assertTrue(new File(state.filesDir, SAMPLE + ".fadein").length() > 0);
    }

    @Test
    public void aDocumentEditedSinceItsImportIsExportedBackToItsOrigin() throws Exception {
        DropboxProvider box = (DropboxProvider) ProviderRegistry.getInstance().getProvider(activity, "Dropbox");
        box.login(activity);
        box.initClient(box.loadSavedPath(activity));
        long t = 1_700_000_000_000L;
        File remote = new File(standin.StandInFolder.get("dropbox"), "Draft.fadein");
        write(remote, "old");
        remote.setLastModified(t);
        DocumentUtil.copyDocumentAs(SAMPLE, state.dataDir, state.dataDir, "Draft");
        write(data("Draft"), "{\"source\":\"Dropbox\",\"sourcePath\":\"/Draft.fadein\",\"sourceTime\":" + t
                + ",\"importTime\":" + t + ",\"editTime\":" + (t + 60000) + ",\"lists\":{}}");
        activity.rebuildFileList();
        assertEquals("Screenwriter Free copy is newer", rowText("Draft", R.id.comment));

        menu("Draft", "Export to Dropbox");
        for (int i = 0; i < 100 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("PK", DocumentUtil.readText(remote.getPath()).substring(0, 2));
        assertTrue(new JSONObject(DocumentUtil.readText(data("Draft").getPath())).optLong("exportTime") > t);
        box.logout(activity);
    }

    @Test
    public void exportOverAnExistingFileAsksFirst() {
        activity.selectedItem = state.pendingItems.get(0);
        state.currentItem = new DocumentItem(true);
        activity.onActivityResult(300, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("/Scripts/" + SAMPLE + ".fadein")).putExtra("source", "Dropbox"));
        assertEquals("Export", latestTitle());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void importResultAddsAReadOnlyRowInTheFreeEdition() throws Exception {
        File source = new File(state.tempDir, "Draft.fadein");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source))) {
            zip.putNextEntry(new ZipEntry("document.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<document type=\"Open Screenplay Format document\" version=\"40\">"
                    + "<paragraphs><para><style basestyle=\"Action\"/><text>FADE IN:</text></para></paragraphs></document>").getBytes("UTF-8"));
        }
        DocumentItem item = new DocumentItem();
        item.name = "Draft.fadein";
        item.originName = "Dropbox";
        activity.onActivityResult(200, Activity.RESULT_OK,
                new Intent().putExtra("downloadedPath", source.getPath()).putExtra("item", item));
        for (int i = 0; i < 100 && activity.findDocumentIndex("Draft") < 0; i++) {
            Thread.sleep(50);
            idle();
        }
        JSONObject json = new JSONObject(DocumentUtil.readText(data("Draft").getPath()));
        assertTrue(json.optLong("importTime") > 0);
        assertTrue(json.optBoolean("readOnly"));
        assertTrue(rowText("Draft", R.id.timestamp).endsWith("(read-only)"));
    }

    @Test
    public void refreshShowsStatusesFromTheTimestamps() throws Exception {
        long t = 1_700_000_000_000L;
        write(data("Edited"), "{\"importTime\":" + t + ",\"editTime\":" + (t + 5000) + "}");
        write(data("Sent"), "{\"importTime\":" + t + ",\"exportTime\":" + (t + 5000) + "}");
        write(data("Fresh"), "{\"importTime\":" + t + "}");
        activity.swipeRefresh.setRefreshing(true);
        activity.syncAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Modified since last sync", rowText("Edited", R.id.comment));
        assertEquals("Exported", rowText("Sent", R.id.comment));
        assertEquals("Imported", rowText("Fresh", R.id.comment));
        assertFalse(activity.swipeRefresh.isRefreshing());
        // Newest first.
        assertEquals(SAMPLE, state.pendingItems.get(0).name);
    }

    @Test
    public void drawerOpensEachScreen() {
        int[] entries = {R.id.action_recover, R.id.action_settings, R.id.action_help};
        Class<?>[] screens = {RecoverActivity.class, PrefsActivity.class, HelpActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.onMenuAction(entries[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        idle();
        PrefsActivity.SettingsFragment settings = (PrefsActivity.SettingsFragment)
                prefs.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        for (String key : new String[] {"inline_editing", "startup_sync", "font", "bold_scene_headings", "smart_quotes", "theme"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/help.html", shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        activity.onMenuAction(R.id.action_about);
        assertTrue(((ShadowAlertDialog) shadowOf(latest())).getMessage().toString().startsWith("Version 4.0.12"));
        assertNotNull(((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.action_upgrade));
    }

    @Test
    public void recoverBringsADeletedDocumentBack() {
        menu(SAMPLE, "Delete");
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<RecoverActivity> screen = Robolectric.buildActivity(RecoverActivity.class).setup();
        RecoverActivity recover = screen.get();
        idle();
        ListView list = recover.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        recover.fragment.showItemOptions(0);
        shadowOf(latest()).clickOnItem(0);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(recover).getResultCode());
        activity.onActivityResult(102, Activity.RESULT_OK, null);
        assertEquals(1, state.pendingItems.size());
        assertTrue(state.pendingItems.get(0).name.startsWith(SAMPLE + "-"));

        // Clear All, on the screen as it is rebuilt after a rotation.
        shadowOf(screen.recreate().get()).clickMenuItem(R.id.action_clearall);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, new File(state.recoveryDir).list().length);
        assertEquals(0, ((ListView) screen.get().findViewById(R.id.listView)).getAdapter().getCount());
    }
}
