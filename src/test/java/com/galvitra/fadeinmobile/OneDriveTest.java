/*
 * Exercises OneDrive sign-in, browsing, import and export from FileActivity through
 * PickerActivity, on files in the folder StandInFolder.get("onedrive") returns. setUp builds
 * Scripts/Old Drafts, a .fadein file and a .png, starts the main screen and signs the shared
 * provider out at "/". signIn opens one picker, which closes itself once the account is in. Later
 * pickers come from PickerTest.open, and their results are delivered back to FileActivity. The
 * provider's client is process-wide, which is why setUp signs it out and resets its path before
 * every test.
 */
package com.galvitra.fadeinmobile;

import static com.galvitra.fadeinmobile.PickerTest.choose;
import static com.galvitra.fadeinmobile.PickerTest.click;
import static com.galvitra.fadeinmobile.PickerTest.dirLine;
import static com.galvitra.fadeinmobile.PickerTest.open;
import static com.galvitra.fadeinmobile.PickerTest.rows;
import static com.galvitra.fadeinmobile.PickerTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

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

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

/** OneDrive jobs from the main screen, with the OneDrive SDK stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File drive;
    FileActivity main;
    SourceProvider provider;

    @Before
    public void setUp() throws Exception {
        System.setProperty("standin.root", tmp.getRoot().getPath());
        drive = standin.StandInFolder.get("onedrive");
        new File(drive, "Scripts/Old Drafts").mkdirs();
        Files.write(new File(drive, "Top.fadein").toPath(), "x".getBytes());
        Files.write(new File(drive, "photo.png").toPath(), "x".getBytes());
        main = Robolectric.buildActivity(FileActivity.class).setup().get();
        // The provider and its client are process-wide: drop the account an earlier test signed in.
        provider = ProviderRegistry.getInstance().getProvider(main, "OneDrive");
        provider.logout(main);
        provider.setCurrentPath("/");
    }

    @Test
    public void signInListsFoldersWithPathsThenReauthorizeLogsOut() throws Exception {
        signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // After sign-in the account's token is saved in default preferences under onedrive_token.
        String token = prefs.getString("onedrive_token", "");
        assertFalse(token.isEmpty());

        // With the account in, this picker lists the files instead of closing.
        PickerActivity picker = open(fromDrawer());
        // The expected time text is the file's modified time in the default locale's long date and
        // time format, which the row shows as its second field.
        String time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
                .format(new Date(new File(drive, "Top.fadein").lastModified()));
        assertTrue(rows(picker), rows(picker).startsWith("|Scripts|"));
        // A file row reads name then time; photo.png stays hidden.
        assertTrue(rows(picker), rows(picker).contains("|Top.fadein|" + time + "|") && !rows(picker).contains("photo.png"));
        click(picker, "Scripts");
        settle(() -> rows(picker).startsWith("|Old Drafts|"));
        // The path line follows the browsing, reading /Scripts after one level down.
        assertEquals("/Scripts", dirLine(picker));
        click(picker, "Old Drafts");
        settle(() -> dirLine(picker).equals("/Scripts/Old Drafts"));

        shadowOf(picker).clickMenuItem(R.id.action_account);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(picker::isFinishing);
        assertFalse(provider.isAuthenticated());
        // Sign-out leaves an empty string under the token key rather than removing it.
        assertEquals("", prefs.getString("onedrive_token", null));

        // A start that finds a saved token signs in by itself.
        provider.saveSavedPath(main, token);
        // A new ProviderRegistry, rather than the shared instance, creates a fresh provider whose
        // start-up runs and finds the saved value.
        SourceProvider next = new ProviderRegistry().getProvider(main, "OneDrive");
        settle(next::isAuthenticated);
    }

    @Test
    public void importsFromSubfolder() throws Exception {
        DocumentItem sample = AppState.getInstance().pendingItems.get(main.findDocumentIndex("Screenplay Sample"));
        // Gives Scripts a real .fadein export of the sample to import.
        Files.copy(new ShareExporter().export(sample.copy()).toPath(), new File(drive, "Scripts/Draft.fadein").toPath());
        signIn();

        Intent request = fromDrawer();
        PickerActivity picker = open(request);
        click(picker, "Scripts");
        // The file shows once the Scripts listing has loaded.
        settle(() -> rows(picker).contains("|Draft.fadein|"));
        click(picker, "Draft.fadein");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(picker::isFinishing);

        // Delivering the result to FileActivity starts the import of the downloaded file.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle(() -> main.findDocumentIndex("Draft") >= 0);
        JSONObject data = DocumentUtil.readJson(new File(AppState.getInstance().dataDir, "Draft.data").getPath());
        assertEquals("/Scripts/Draft.fadein", data.getString("sourcePath"));
        // The .data file keeps the OneDrive path and the source name.
        assertEquals("OneDrive", data.getString("source"));
    }

    @Test
    public void exportLandsInChosenFolderAndItemTakesItsMetadata() throws Exception {
        signIn();
        // The export picker opens at the provider's current path, so OK alone picks Scripts.
        provider.setCurrentPath("/Scripts");
        main.showItemMenu(main.findDocumentIndex("Screenplay Sample"));
        choose("Export to...");
        choose("OneDrive");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PickerActivity picker = open(request);
        // No file exists at the target yet, so no replace dialog follows.
        picker.findViewById(R.id.nnf_button_ok).performClick();
        settle(picker::isFinishing);

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        File data = new File(AppState.getInstance().dataDir, "Screenplay Sample.data");
        // Waits for the export to write OneDrive as the document's source.
        settle(() -> "OneDrive".equals(DocumentUtil.readJson(data.getPath()).optString("source")));
        File target = new File(drive, "Scripts/Screenplay Sample.fadein");
        // The uploaded file is a real zip holding document.xml.
        try (ZipFile zip = new ZipFile(target)) {
            assertTrue(zip.getEntry("document.xml") != null);
        }
        DocumentItem item = AppState.getInstance().pendingItems.get(main.findDocumentIndex("Screenplay Sample"));
        assertEquals("/Scripts/Screenplay Sample.fadein", item.previewName);
        // The item takes the uploaded file's path and modified time.
        assertEquals(target.lastModified(), item.modifiedTime);
    }

    /**
     * Taps the drawer's OneDrive entry and returns the intent FileActivity started with request
     * code 200.
     */
    Intent fromDrawer() {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_onedrive, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        return started.intent;
    }

    /** The first visit signs in, and the provider closes the picker once the account is in. */
    void signIn() throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, fromDrawer()).setup().get();
        // The sign-in picker lists nothing; it only closes itself once the account is in.
        settle(picker::isFinishing);
        assertTrue(provider.isAuthenticated());
    }
}
