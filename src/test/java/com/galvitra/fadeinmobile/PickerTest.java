/*
 * Tests the picker on the Dropbox provider: browsing, import picks, refusals and export picks. It
 * also holds the static helpers that the Google Drive and OneDrive tests import. These open the
 * picker, wait on the main looper, read the list rows as text, and tap rows and dialog entries.
 * setUp gives Dropbox a Scripts folder with Draft.fadein and a top-level notes.txt, then signs the
 * provider out at "/".
 */
package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The file picker (PickerActivity/PickerFragment on the picker stand-in), with Dropbox's stand-in as its source. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    FileActivity main;
    SourceProvider dropbox;

    @Before
    public void setUp() throws Exception {
        System.setProperty("standin.root", tmp.getRoot().getPath());
        File box = standin.StandInFolder.get("dropbox");
        new File(box, "Scripts").mkdirs();
        // The content "zip" lets the downloaded copy be compared byte for byte.
        Files.write(new File(box, "Scripts/Draft.fadein").toPath(), "zip".getBytes());
        // A non-.fadein file that is listed, so that clicking it can be refused.
        Files.write(new File(box, "notes.txt").toPath(), "x".getBytes());
        main = Robolectric.buildActivity(FileActivity.class).setup().get();
        dropbox = ProviderRegistry.getInstance().getProvider(main, "Dropbox");
        dropbox.logout(main);
        dropbox.setCurrentPath("/");
    }

    @Test
    public void browsesIntoFolderAndBackUpThenLeaves() throws Exception {
        PickerActivity picker = open(fromDrawer());
        // Folders come before files, so Scripts heads the root listing.
        assertTrue(rows(picker).startsWith("|Scripts|"));
        click(picker, "Scripts");
        settle(() -> rows(picker).contains("|Draft.fadein|"));
        assertEquals("/Scripts", dirLine(picker));

        // Back goes up one folder; at the root it closes the picker.
        picker.onBackPressed();
        settle(() -> rows(picker).contains("|notes.txt|"));
        assertEquals("/", dirLine(picker));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void importPickReturnsDownloadedFileAndItem() throws Exception {
        PickerActivity picker = open(fromDrawer());
        click(picker, "Scripts");
        settle(() -> rows(picker).contains("|Draft.fadein|"));
        click(picker, "Draft.fadein");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import 'Draft.fadein' from Dropbox to Fade In?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(picker::isFinishing);

        ShadowActivity result = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The result carries the path of the downloaded copy and the serialized item.
        File downloaded = new File(result.getResultIntent().getStringExtra("downloadedPath"));
        assertEquals("zip", new String(Files.readAllBytes(downloaded.toPath())));
        DocumentItem item = (DocumentItem) result.getResultIntent().getSerializableExtra("item");
        assertEquals("/Scripts/Draft.fadein", item.previewName);
        // The provider keeps the folder browsed last, so the next picker opens in /Scripts.
        assertEquals("/Scripts", dropbox.getCurrentPath());
    }

    @Test
    public void refusesOtherTypesAndLockedDocuments() throws Exception {
        // Locks the sample through its .data file, so a same-named Dropbox file cannot be imported
        // over it.
        main.setDataFileString("Screenplay Sample.data", "locked", "true");
        Files.write(new File(standin.StandInFolder.get("dropbox"), "Screenplay Sample.fadein").toPath(), "x".getBytes());
        PickerActivity picker = open(fromDrawer());

        click(picker, "notes.txt");
        assertEquals("Only .fadein files may be imported.", message());
        click(picker, "Screenplay Sample.fadein");
        assertEquals("Cannot overwrite 'Screenplay Sample.fadein' when locked.", message());
        // Both refusals only show a message; the picker stays open.
        assertFalse(picker.isFinishing());
        // The extension is matched whatever its case, as the list shows it.
        Files.write(new File(standin.StandInFolder.get("dropbox"), "LOUD.FADEIN").toPath(), "x".getBytes());
        // Relists the folder so the newly written file appears.
        picker.filePicker.reload();
        settle(() -> row(picker, "LOUD.FADEIN") != null);
        click(picker, "LOUD.FADEIN");
        assertEquals("Import 'LOUD.FADEIN' from Dropbox to Fade In?", message());
    }

    @Test
    public void exportPickReturnsFolderPlusFixedName() throws Exception {
        // Opens and closes a picker once, so Dropbox is signed in before the export.
        open(fromDrawer()).finish();
        dropbox.setCurrentPath("/Scripts");
        main.showItemMenu(main.findDocumentIndex("Screenplay Sample"));
        choose("Export to...");
        choose("Dropbox");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // An export opens the picker with request code 300, where browsing from the drawer uses
        // 200.
        assertEquals(300, request.requestCode);
        PickerActivity picker = open(request.intent);
        TextView name = picker.findViewById(R.id.nnf_text_filename);
        assertEquals("Screenplay Sample.fadein", name.getText().toString());
        // The export name is fixed: it is filled from the document and cannot be edited.
        assertFalse(name.isEnabled());
        assertEquals("/Scripts", dirLine(picker));

        picker.findViewById(R.id.nnf_button_ok).performClick();
        settle(picker::isFinishing);
        Intent result = shadowOf(picker).getResultIntent();
        // The result joins the chosen folder and the fixed name into one path.
        assertEquals("/Scripts/Screenplay Sample.fadein", result.getData().getPath());
        assertEquals("Dropbox", result.getStringExtra("source"));
        // The pick alone leaves the current item's previewName empty.
        assertEquals("", AppState.getInstance().currentItem.previewName);
    }

    Intent fromDrawer() {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_dropbox, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        return started.intent;
    }

    /** The first resume starts the stand-in's sign-in; the next (back from it) picks the token up. */
    static PickerActivity open(Intent request) throws Exception {
        // setup creates and resumes the picker, which starts sign-in on that first resume.
        ActivityController<PickerActivity> c = Robolectric.buildActivity(PickerActivity.class, request).setup();
        // The second resume, as if coming back from sign-in, picks the token up and starts
        // listing.
        c.pause().resume();
        settle(() -> rows(c.get()).length() > 1);
        return c.get();
    }

    /** Idles the main looper at least once, then until done (or gives up after 150 rounds). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // i == 0 forces one round even when done already holds, so pending work runs. Each round
        // advances the looper clock 100 ms and then sleeps 20 ms for background threads, so 150
        // rounds allow about 15 s of looper time.
        for (int i = 0; i == 0 || i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    static String dirLine(PickerActivity picker) {
        return ((TextView) picker.findViewById(R.id.nnf_current_dir)).getText().toString();
    }

    /** The rows' texts after the header, as "|name|time|status|name|…". */
    static String rows(PickerActivity picker) {
        RecyclerView list = list(picker);
        StringBuilder s = new StringBuilder("|");
        // Starts at 1 to skip the header. For a Scripts folder and Draft.fadein with time t, the
        // result is "|Scripts|Draft.fadein|t|".
        for (int i = 1; i < list.getChildCount(); i++) s.append(texts(list.getChildAt(i)));
        return s.toString();
    }

    /** The texts of the row named name, as "name|time|status|", or null if there is none. */
    static String row(PickerActivity picker, String name) {
        RecyclerView list = list(picker);
        for (int i = 1; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).startsWith(name + "|")) return texts(list.getChildAt(i));
        return null;
    }

    /** The picker's list, laid out; child 0 is the header. */
    static RecyclerView list(PickerActivity picker) {
        RecyclerView list = picker.findViewById(R.id.nnf_list);
        // RecyclerView only creates child rows on layout, so it is measured and laid out in a 1080
        // by 1920 box first; rows beyond that box are not children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static void click(PickerActivity picker, String name) {
        // Does not lay the list out itself, so it works on the children from the last rows, row or
        // list call.
        RecyclerView list = picker.findViewById(R.id.nnf_list);
        for (int i = 1; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).startsWith(name + "|")) list.getChildAt(i).performClick();
        // Runs the work the click posted, such as showing a dialog or a new listing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(View v) {
        // Depth first, each TextView adds its text and a |, in child order; other views that are
        // not groups add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String message() {
        // Reads the message of the most recently shown AlertDialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void choose(String entry) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (entry.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
    }
}
