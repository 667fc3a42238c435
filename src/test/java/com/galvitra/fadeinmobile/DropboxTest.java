package com.galvitra.fadeinmobile;

import static com.galvitra.fadeinmobile.PickerTest.choose;
import static com.galvitra.fadeinmobile.PickerTest.click;
import static com.galvitra.fadeinmobile.PickerTest.open;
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
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dropbox.core.android.Auth;
import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dropbox jobs from the main screen, with the Dropbox stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File box;
    FileActivity main;

    @Before
    public void setUp() {
        System.setProperty("standin.root", tmp.getRoot().getPath());
        box = standin.StandInFolder.get("dropbox");
        main = Robolectric.buildActivity(FileActivity.class).setup().get();
        // The provider and its client are process-wide: drop what an earlier test left.
        SourceProvider dropbox = ProviderRegistry.getInstance().getProvider(main, "Dropbox");
        dropbox.logout(main);
        dropbox.setCurrentPath("/");
    }

    @Test
    public void signInListsFolderThenReauthorizeLogsOut() throws Exception {
        new File(box, "Scripts").mkdir();
        File draft = write("Draft.fadein", "x", 1_600_000_000_000L);
        write("notes.txt", "x", 0);
        write("photo.png", "x", 0);

        PickerActivity picker = open(requestFromDrawer());
        String token = Auth.getOAuth2Token();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(main).getString("dropbox_token", null));
        String time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(draft.lastModified()));
        String rows = rows(picker);
        assertTrue(rows, rows.startsWith("|Scripts|"));
        assertTrue(rows, row(picker, "Draft.fadein").contains(time));
        assertTrue(rows, rows.contains("notes.txt") && !rows.contains("photo.png"));

        shadowOf(picker).clickMenuItem(R.id.action_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> Auth.getOAuth2Token() == null);
        assertTrue(picker.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("dropbox_token", null));
        assertFalse(picker.provider.isAuthenticated());
    }

    @Test
    public void aFolderOfSeveralPagesListsEachEntryOnce() throws Exception {
        for (int i = 0; i < 30; i++) write(String.format("Take %02d.fadein", i), "x", 0);
        PickerActivity picker = open(requestFromDrawer());
        settle(() -> PickerTest.list(picker).getAdapter().getItemCount() == 31);
    }

    @Test
    public void importFromFolderThenRefreshShowsUpdate() throws Exception {
        DocumentItem sample = AppState.getInstance().pendingItems.get(index("Screenplay Sample"));
        File exported = new ShareExporter().export(sample.copy());
        File draft = new File(box, "Scripts/Draft.fadein");
        draft.getParentFile().mkdirs();
        Files.copy(exported.toPath(), draft.toPath());
        draft.setLastModified(System.currentTimeMillis() - 3_600_000);

        Intent request = requestFromDrawer();
        PickerActivity picker = open(request);
        click(picker, "Scripts");
        settle(() -> row(picker, "Draft.fadein") != null);
        click(picker, "Draft.fadein");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(picker::isFinishing);

        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getStringExtra("downloadedPath").startsWith(AppState.getInstance().tempDir));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        settle(() -> "Synced".equals(status("Draft")));
        JSONObject data = DocumentUtil.readJson(new File(AppState.getInstance().dataDir, "Draft.data").getPath());
        assertEquals("/Scripts/Draft.fadein", data.getString("sourcePath"));

        draft.setLastModified(System.currentTimeMillis() + 3_600_000);
        main.syncAll();
        settle(() -> "Dropbox copy has been updated".equals(status("Draft")));
        // The free edition doesn't offer the update.
        main.showItemMenu(index("Draft"));
        assertFalse(main.menuTitles.contains("Update from Dropbox"));
    }

    @Test
    public void exportReplacesChosenFileAndTakesItsMetadata() throws Exception {
        File target = write("Scripts/Screenplay Sample.fadein", "old", 0);
        open(requestFromDrawer()).finish();

        main.showItemMenu(index("Screenplay Sample"));
        choose("Export to...");
        choose("Dropbox");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PickerActivity picker = open(request);
        click(picker, "Scripts");
        settle(() -> row(picker, "Screenplay Sample.fadein") != null);
        picker.findViewById(R.id.nnf_button_ok).performClick();
        settle(picker::isFinishing);

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("already exists in Dropbox"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> main.progressBar.getVisibility() != View.VISIBLE);
        JSONObject data = DocumentUtil.readJson(new File(AppState.getInstance().dataDir, "Screenplay Sample.data").getPath());
        assertEquals("Dropbox", data.getString("source"));

        try (ZipFile zip = new ZipFile(target)) {
            assertTrue(zip.getEntry("document.xml") != null);
        }
        DocumentItem item = AppState.getInstance().pendingItems.get(index("Screenplay Sample"));
        assertEquals("/Scripts/Screenplay Sample.fadein", item.previewName);
        assertEquals(target.lastModified(), item.modifiedTime);
        assertFalse(item.thumbnail.isEmpty());
    }

    File write(String path, String text, long time) throws Exception {
        File f = new File(box, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        if (time > 0) f.setLastModified(time);
        return f;
    }

    Intent requestFromDrawer() {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.action_dropbox, 0);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    int index(String name) {
        List<DocumentItem> items = AppState.getInstance().pendingItems;
        for (int i = 0; i < items.size(); i++) if (items.get(i).name.equals(name)) return i;
        return -1;
    }

    String status(String name) {
        int i = index(name);
        return i < 0 ? null : AppState.getInstance().pendingItems.get(i).category;
    }
}
