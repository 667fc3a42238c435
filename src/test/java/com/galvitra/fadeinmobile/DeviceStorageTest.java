package com.galvitra.fadeinmobile;

import static com.galvitra.fadeinmobile.PickerTest.choose;
import static com.galvitra.fadeinmobile.PickerTest.click;
import static com.galvitra.fadeinmobile.PickerTest.row;
import static com.galvitra.fadeinmobile.PickerTest.rows;
import static com.galvitra.fadeinmobile.PickerTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.externalstorage.LocalDocumentsProvider;
import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device Storage jobs from the main screen, with the stand-in document provider registered as the phone's. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /** What the phone's folder chooser returns for device/Documents. */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Documents");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File docs;
    FileActivity main;

    @Before
    public void setUp() {
        System.setProperty("standin.root", tmp.getRoot().getPath());
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, AUTHORITY);
        docs = new File(standin.StandInFolder.get("device"), "Documents");
        docs.mkdirs();
        main = Robolectric.buildActivity(FileActivity.class).setup().get();
        release();
    }

    /** The provider is process-wide: no grant passes from one test to another. */
    @After
    public void release() {
        ProviderRegistry.getInstance().getProvider(main, "Device Storage").logout(main);
    }

    @Test
    public void firstVisitAsksForTreeThenListsAndBrowses() throws Exception {
        File draft = write("Draft.fadein", 1_600_000_000_000L);
        write("Scripts/Inner.fadein", 0);

        PickerActivity picker = grant(requestFromDrawer());
        String root = DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Documents").toString();
        assertEquals(root, PreferenceManager.getDefaultSharedPreferences(main).getString("device_token", null));
        String time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(draft.lastModified()));
        String rows = rows(picker);
        assertTrue(rows, rows.startsWith("|Scripts|"));
        assertTrue(rows, row(picker, "Draft.fadein").contains(time));

        click(picker, "Scripts");
        settle(() -> row(picker, "Inner.fadein") != null);
        TextView folder = picker.findViewById(R.id.nnf_current_dir);
        assertEquals("Device Storage/Scripts", folder.getText().toString());
        picker.onBackPressed();
        settle(() -> row(picker, "Draft.fadein") != null);
        assertEquals("Device Storage", folder.getText().toString());
    }

    @Test
    public void importThenChangedCopyAsksNewer() throws Exception {
        File draft = importFirstVisit("Draft.fadein");
        settle(() -> item("Draft") != null && "Synced".equals(item("Draft").category));
        JSONObject data = DocumentUtil.readJson(new File(AppState.getInstance().dataDir, "Draft.data").getPath());
        assertEquals("Device Storage", data.getString("source"));

        // Changed there: a visit shows it newer, the list then offers the update, and a new import asks first.
        draft.setLastModified(System.currentTimeMillis() + 3_600_000);
        PickerActivity again = openPicker(requestFromDrawer());
        assertTrue(row(again, "Draft.fadein").contains("Device Storage copy is newer"));
        again.finish();
        main.updateListView();
        assertEquals("Device Storage copy has been updated", item("Draft").category);
        PickerActivity third = openPicker(requestFromDrawer());
        click(third, "Draft.fadein");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Overwrite older version of 'Draft.fadein'") && message.endsWith("with newer version from Device Storage?"));
    }

    @Test
    public void exportReplacesFileOfThatName() throws Exception {
        File target = write("Screenplay Sample.fadein", 0);
        grant(requestFromDrawer()).finish();

        main.showItemMenu(index("Screenplay Sample"));
        choose("Export to...");
        choose("Device Storage");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PickerActivity picker = openPicker(request);
        picker.findViewById(R.id.nnf_button_ok).performClick();
        settle(picker::isFinishing);

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("'Screenplay Sample' already exists in Device Storage. Overwrite it?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File data = new File(AppState.getInstance().dataDir, "Screenplay Sample.data");
        settle(() -> String.valueOf(DocumentUtil.readJson(data.getPath())).contains("\"source\":\"Device Storage\""));

        try (ZipFile zip = new ZipFile(target)) {
            assertTrue(zip.getEntry("document.xml") != null);
        }
        assertFalse(new File(docs, "Screenplay Sample (1).fadein").exists());
        main.updateListView();
        assertEquals("Synced", item("Screenplay Sample").category);
    }

    @Test
    public void viewIntentImportsThenAsksThenRefusesLocked() throws Exception {
        File draft = new File(standin.StandInFolder.get("device"), "Download/Draft.fadein");
        draft.getParentFile().mkdirs();
        Files.copy(new ShareExporter().export(item("Screenplay Sample").copy()).toPath(), draft.toPath());
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Download/Draft.fadein");

        FileActivity opened = Robolectric.buildActivity(FileActivity.class, new Intent(Intent.ACTION_VIEW, doc)).setup().get();
        settle(() -> new File(AppState.getInstance().dataDir, "Draft.data").exists() && item("Draft") != null);
        assertEquals("Device Storage", item("Draft").originName);

        Robolectric.buildActivity(FileActivity.class, new Intent(Intent.ACTION_VIEW, doc)).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("'Draft' already exists in"));

        opened.toggleLock(item("Draft"));
        Robolectric.buildActivity(FileActivity.class, new Intent(Intent.ACTION_VIEW, doc)).setup();
        assertEquals("Unable to overwrite locked document.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNameWithASpaceIsExportedBackInPlaceAndRefreshed() throws Exception {
        File origin = importFirstVisit("Harbor Lights.fadein");
        File data = new File(AppState.getInstance().dataDir, "Harbor Lights.data");
        settle(() -> data.exists() && item("Harbor Lights") != null);

        // Edited here since: the origin's own file is replaced, with no second file beside it.
        JSONObject json = DocumentUtil.readJson(data.getPath());
        DocumentUtil.writeText(data.getPath(), json.put("editTime", System.currentTimeMillis() - 1_800_000).toString());
        main.updateListView();
        main.showItemMenu(index("Harbor Lights"));
        choose("Export to Device Storage");
        // The bar shows until the export thread has written its times and posted its result.
        settle(() -> main.progressBar.getVisibility() != android.view.View.VISIBLE);
        assertTrue(DocumentUtil.readJson(data.getPath()).has("exportTime"));
        assertEquals("[Harbor Lights.fadein]", java.util.Arrays.toString(docs.list()));

        // Changed there: a pull refresh reads its new time.
        origin.setLastModified(System.currentTimeMillis() + 3_600_000);
        main.syncAll();
        settle(() -> "Device Storage copy has been updated".equals(item("Harbor Lights").category));
    }

    /**
     * The sample, shared, lies in the folder as file (an hour old); the first visit from the drawer grants
     * the tree, the file is tapped, the import confirmed and its result handed back.
     */
    File importFirstVisit(String file) throws Exception {
        File origin = new File(docs, file);
        Files.copy(new ShareExporter().export(item("Screenplay Sample").copy()).toPath(), origin.toPath());
        origin.setLastModified(System.currentTimeMillis() - 3_600_000);
        Intent request = requestFromDrawer();
        PickerActivity picker = grant(request);
        click(picker, file);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Import '" + file + "' from Device Storage"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(picker::isFinishing);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return origin;
    }

    File write(String path, long time) throws Exception {
        File f = new File(docs, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "old".getBytes());
        if (time > 0) f.setLastModified(time);
        return f;
    }

    Intent requestFromDrawer() {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.action_device, 0);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static PickerActivity openPicker(Intent request) throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        settle(() -> rows(picker).length() > 1);
        return picker;
    }

    /** The first visit: the app explains, asks the phone for a folder tree (2000), and gets TREE back. */
    static PickerActivity grant(Intent request) throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Access to Device Storage", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(TREE));
        settle(() -> rows(picker).length() > 1);
        return picker;
    }

    int index(String name) {
        List<DocumentItem> items = AppState.getInstance().pendingItems;
        for (int i = 0; i < items.size(); i++) if (items.get(i).name.equals(name)) return i;
        return -1;
    }

    DocumentItem item(String name) {
        int i = index(name);
        return i < 0 ? null : AppState.getInstance().pendingItems.get(i);
    }
}
