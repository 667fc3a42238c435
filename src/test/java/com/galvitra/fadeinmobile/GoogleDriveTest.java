/*
 * Exercises Google Drive browsing, import and export from FileActivity through PickerActivity,
 * with the Drive files held in the folder that StandInFolder.get("googledrive") returns. setUp
 * lays out Scripts/Old, a .fadein file and a .png there. It then starts the main screen and logs
 * the shared provider out at path "/", so every test begins signed out at the top. Each test gets
 * the picker intent from fromDrawer, and signIn answers the picker's request-1000 sign-in.
 * Whatever the picker returns is handed back to FileActivity with receiveResult, and the test
 * checks the document's .data JSON and the files on disk.
 */
package com.galvitra.fadeinmobile;

import static com.galvitra.fadeinmobile.PickerTest.choose;
import static com.galvitra.fadeinmobile.PickerTest.click;
import static com.galvitra.fadeinmobile.PickerTest.dirLine;
import static com.galvitra.fadeinmobile.PickerTest.message;
import static com.galvitra.fadeinmobile.PickerTest.rows;
import static com.galvitra.fadeinmobile.PickerTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Google Drive jobs from the main screen, with the sign-in and Drive stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root folder the Drive provider reads and writes; tests assert on files under it directly.
     */
    File drive;
    FileActivity main;
    /**
     * The registry's shared Google Drive provider, kept so tests can read its signed-in state and
     * reset it.
     */
    SourceProvider provider;

    @Before
    public void setUp() throws Exception {
        // Must be set before StandInFolder.get below, so each test gets a fresh tree under its own
        // temporary folder.
        System.setProperty("standin.root", tmp.getRoot().getPath());
        drive = standin.StandInFolder.get("googledrive");
        // mkdirs makes both Scripts and Scripts/Old, which gives one nested level to browse into.
        new File(drive, "Scripts/Old").mkdirs();
        Files.write(new File(drive, "Draft.fadein").toPath(), "x".getBytes());
        // A non-.fadein file, so the tests can check that the picker leaves it out.
        Files.write(new File(drive, "photo.png").toPath(), "x".getBytes());
        main = Robolectric.buildActivity(FileActivity.class).setup().get();
        // The provider is process-wide: drop the account an earlier test signed in.
        provider = ProviderRegistry.getInstance().getProvider(main, "Google Drive");
        provider.logout(main);
        // The next picker opens at the provider's current path, so this is reset along with the
        // account.
        provider.setCurrentPath("/");
    }

    @Test
    public void signInListsTopFolderAndReauthorizeSignsOut() throws Exception {
        PickerActivity picker = signIn(fromDrawer());
        // signIn already took the one sign-in request; another started activity would mean the
        // picker asked again.
        assertNull("asked to sign in twice", shadowOf(picker).getNextStartedActivityForResult());
        // Scripts comes ahead of Draft.fadein, though D sorts before S, so folders are listed
        // before files.
        assertTrue(rows(picker), rows(picker).startsWith("|Scripts|"));
        // photo.png is on disk but absent from the list, so non-.fadein files are hidden.
        assertTrue(rows(picker), rows(picker).contains("|Draft.fadein|") && !rows(picker).contains("photo.png"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("user@example.com", prefs.getString("google_token", null));

        // Reauthorize from the account menu; confirming it signs out and closes the picker.
        shadowOf(picker).clickMenuItem(R.id.action_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertFalse(provider.isAuthenticated());
        // Sign-out stores an empty string rather than removing the key, since the null default is
        // not what comes back.
        assertEquals("", prefs.getString("google_token", null));
        PickerActivity next = Robolectric.buildActivity(PickerActivity.class, fromDrawer()).setup().get();
        // A fresh picker after sign-out must start sign-in again with request 1000.
        assertEquals(1000, shadowOf(next).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cancelledSignInLogsAndListsNothing() throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, fromDrawer()).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(picker).getNextStartedActivityForResult();
        // Answers the sign-in request as cancelled, with no data.
        shadowOf(picker).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // The failure is logged under the GoogleProvider tag, possibly after queued work, so the
        // test waits for it.
        settle(() -> ShadowLog.getLogsForTag("GoogleProvider").stream().anyMatch(l -> l.msg.contains("Unable to sign in.")));
        assertFalse(provider.isAuthenticated());
        // "|" alone means the list holds only its header row.
        assertEquals("|", rows(picker));
    }

    @Test
    public void newFolderIsMadeInTheOpenFolderAndOpened() throws Exception {
        PickerActivity picker = signIn(fromDrawer());
        click(picker, "Scripts");
        // Old listed first shows that the Scripts listing has loaded.
        settle(() -> rows(picker).startsWith("|Old|"));
        // Calls the picker fragment's new-folder handler directly with the folder name.
        picker.filePicker.onNewFolder("Act 2");
        // The picker then moves into the new folder, so the path line reads /Scripts/Act 2.
        settle(() -> "/Scripts/Act 2".equals(dirLine(picker)));
        assertTrue(new File(drive, "Scripts/Act 2").isDirectory());
    }

    @Test
    public void importsFromSubfolder() throws Exception {
        DocumentItem sample = AppState.getInstance().pendingItems.get(main.findDocumentIndex("Screenplay Sample"));
        // Puts a real .fadein export of the sample in Scripts so the import has valid content;
        // Files.copy fails if the target exists, and only the top folder holds a Draft.fadein.
        Files.copy(new ShareExporter().export(sample.copy()).toPath(), new File(drive, "Scripts/Draft.fadein").toPath());

        // The request is kept so the picker's result can be delivered back against it below.
        Intent request = fromDrawer();
        PickerActivity picker = signIn(request);
        click(picker, "Scripts");
        settle(() -> rows(picker).startsWith("|Old|"));
        assertTrue(rows(picker), rows(picker).contains("|Draft.fadein|"));
        click(picker, "Draft.fadein");
        assertEquals("Import 'Draft.fadein' from Google Drive to Fade In?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(picker::isFinishing);

        // Delivers the picker's result to FileActivity as the answer to the drawer request, which
        // starts the import.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The import ends with a document named Draft, after the file's name without its
        // extension.
        settle(() -> main.findDocumentIndex("Draft") >= 0);
        JSONObject data = DocumentUtil.readJson(new File(AppState.getInstance().dataDir, "Draft.data").getPath());
        // The .data file records where the document came from: its Drive path and the source name.
        assertEquals("/Scripts/Draft.fadein", data.getString("sourcePath"));
        assertEquals("Google Drive", data.getString("source"));
    }

    @Test
    public void exportReplacesFileInChosenFolder() throws Exception {
        // Signs in once and closes that picker, so the export picker below opens with the account
        // already in.
        signIn(fromDrawer()).finish();
        File target = new File(drive, "Scripts/Screenplay Sample.fadein");
        // A same-named file in Scripts makes the export meet an existing file.
        Files.write(target.toPath(), "old".getBytes());

        main.showItemMenu(main.findDocumentIndex("Screenplay Sample"));
        choose("Export to...");
        choose("Google Drive");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // No sign-in answer is needed here, because the saved account lets the picker list at
        // once.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        settle(() -> rows(picker).contains("|Scripts|"));
        click(picker, "Scripts");
        settle(() -> rows(picker).contains("|Screenplay Sample.fadein|"));
        // OK accepts the open folder, with the export's fixed file name.
        picker.findViewById(R.id.nnf_button_ok).performClick();
        settle(picker::isFinishing);

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The existing file raises a confirm dialog, and its positive button replaces the file.
        assertTrue(message(), message().contains("already exists in Google Drive"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File data = new File(AppState.getInstance().dataDir, "Screenplay Sample.data");
        // Export finishes after queued work, and the .data file may not be readable yet, hence the
        // null check before reading source.
        settle(() -> {
            JSONObject json = DocumentUtil.readJson(data.getPath());
            return json != null && "Google Drive".equals(json.optString("source"));
        });
        DocumentItem item = AppState.getInstance().pendingItems.get(main.findDocumentIndex("Screenplay Sample"));
        // The replaced target is now a zip holding document.xml, not the three bytes written
        // earlier.
        try (ZipFile zip = new ZipFile(target)) {
            assertTrue(zip.getEntry("document.xml") != null);
        }
        // After export the item names its Drive path and carries the uploaded file's modified
        // time.
        assertEquals("/Scripts/Screenplay Sample.fadein", item.previewName);
        assertEquals(target.lastModified(), item.modifiedTime);
    }

    /**
     * Taps the drawer's Google Drive entry and returns the intent FileActivity started, asserting
     * that it used request code 200.
     */
    Intent fromDrawer() {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_googledrive, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        return started.intent;
    }

    /** Opens the picker, which starts sign-in (request 1000), and answers it as the sign-in screen would. */
    static PickerActivity signIn(Intent request) throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(1000, signIn.requestCode);
        // The sign-in request's own intent goes back as the result data.
        shadowOf(picker).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        shadowOf(Looper.getMainLooper()).idle();
        // rows longer than "|" means at least one entry has been listed.
        settle(() -> rows(picker).length() > 1);
        return picker;
    }
}
