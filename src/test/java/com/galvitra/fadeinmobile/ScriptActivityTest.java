/*
 * Tests the script editor under Robolectric, each test against a fresh temporary folder. Each test
 * first starts the document list, and start() taps the first pending item and builds the editor
 * from the exact intent the list launched, so the editor gets what a real tap sends. Where the
 * editor asks the page for a value, pageAnswers must be started before that step, because its
 * thread waits for the JavaScript request and replies through the editor's bridge. Saves are
 * checked on disk by reading the sample's HTML and JSON data files. Timed work runs only when a
 * test idles or advances the main looper.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/** The editor, opened from the document list: page set-up, idle save, read-only, character list. */
@RunWith(RobolectricTestRunner.class)
public class ScriptActivityTest {
    /**
     * The document every test opens; its saved files are SAMPLE plus ".html" and ".data" in the
     * state's dataDir, while the page itself is loaded from workDir.
     */
    static final String SAMPLE = "Screenplay Sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    FileActivity list;
    AppState state;

    @Before
    public void setUp() {
        // Points the folder root that the code under test reads from the "standin.root" property
        // at this test's temporary folder; it is set before the list activity is built so the list
        // sees it.
        System.setProperty("standin.root", tmp.getRoot().getPath());
        list = Robolectric.buildActivity(FileActivity.class).setup().get();
        idle();
        state = AppState.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the sample's row and starts the editor with the intent the list sent. */
    ScriptActivity open(boolean readOnly) {
        return start(readOnly).get();
    }

    ActivityController<ScriptActivity> start(boolean readOnly) {
        // Takes the first pending item, which the tests treat as SAMPLE; with no pending items
        // this throws.
        DocumentItem item = state.pendingItems.get(0);
        // Setting modified opens the editor read-only: aReadOnlyDocumentIsNeverSaved passes true
        // and gets webView.editable false.
        item.modified = readOnly;
        list.openItem(item);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // setup() runs the whole start-up through resume; the controller is returned so a test can
        // pause the editor later.
        return Robolectric.buildActivity(ScriptActivity.class, started.intent).setup();
    }

    /** Answers the next getEval as the page would, from the page's own thread. */
    static void pageAnswers(ScriptActivity editor, String value) {
        ShadowWebView web = shadowOf(editor.webView);
        // The reply comes from another thread because the request is made on the main thread; the
        // pause test finds the file already written when pause() returns, so the save waits there
        // for this reply.
        new Thread(() -> {
            // Polls up to 1000 times, 5 ms apart, so about 5 seconds; if no matching request
            // appears it gives up quietly and the test's own checks fail.
            for (int i = 0; i < 1000; i++) {
                String js = web.getLastEvaluatedJavascript();
                if (js != null && js.startsWith("JSInterface.setValue")) {
                    editor.js.setValue(value);
                    return;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    JSONObject data() throws Exception {
        // Reads the JSON file anew on each call, so it reflects the latest save.
        return new JSONObject(DocumentUtil.readText(new File(state.dataDir, SAMPLE + ".data").getPath()));
    }

    @Test
    public void openingLoadsThePageAndSetsItUp() {
        ScriptActivity editor = open(false);
        ShadowWebView web = shadowOf(editor.webView);
        assertEquals("file://" + state.workDir + "/" + SAMPLE + ".html", web.getLastLoadedUrl());
        assertTrue(new File(state.workDir, SAMPLE + ".html").exists());
        assertTrue(editor.webView.getSettings().getJavaScriptEnabled());
        assertEquals(editor.js, web.getJavascriptInterface("JSInterface"));
        assertTrue(editor.webView.editable);
        assertTrue(editor.document.loaded);

        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand to
        // run the editor's set-up scripts.
        web.getWebViewClient().onPageFinished(editor.webView, web.getLastLoadedUrl());
        // The last set-up step switches in-place editing on (inline, not read-only).
        assertEquals("setInlineEditing(true)", web.getLastEvaluatedJavascript());
    }

    @Test
    public void committedTextIsSavedWhenTheIdleTimerRunsOut() throws Exception {
        ScriptActivity editor = open(false);
        assertFalse(data().has("editTime"));
        // What the page sends on every change.
        editor.js.send("change", "{}");
        idle();
        String html = "<html><body><div class=\"script\"><p class=\"Action\">Edited.</p></div></body></html>";
        pageAnswers(editor, html);
        // Advances the clock by exactly IDLE_MILLIS so the idle save comes due; the reply thread
        // must already be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScriptActivity.IDLE_MILLIS));

        assertEquals(html, DocumentUtil.readText(new File(state.dataDir, SAMPLE + ".html").getPath()));
        assertTrue(data().getLong("editTime") > 0);
        assertFalse(editor.changed);
    }

    @Test
    public void pendingChangesAreSavedWhenTheEditorIsPaused() throws Exception {
        ActivityController<ScriptActivity> controller = start(false);
        ScriptActivity editor = controller.get();
        editor.js.send("change", "{}");
        idle();
        String html = "<html><body><div class=\"script\"><p class=\"Action\">Typed.</p></div></body></html>";
        pageAnswers(editor, html);
        // Pausing alone must write the pending change, without waiting for the idle delay.
        controller.pause();

        assertEquals(html, DocumentUtil.readText(new File(state.dataDir, SAMPLE + ".html").getPath()));
        assertTrue(data().getLong("editTime") > 0);
        // The queued idle save is also dropped, so the same change is not saved again later.
        assertFalse(editor.idleHandler.hasCallbacks(editor.idleSave));
        // A location keeps its data through the save.
        JSONObject location = data().getJSONObject("lists").getJSONArray("locations").getJSONObject(0);
        assertEquals("<location name=\"LIGHTHOUSE\"/>", location.getString("data"));
    }

    @Test
    public void theKeyboardDeletesAWholeCharacterBeforeTheCursor() {
        ScriptActivity editor = open(false);
        EditText field = new EditText(editor);
        // "Go" plus one emoji written as a surrogate pair: 2 + 2 = 4 UTF-16 chars, so selection 4
        // puts the cursor at the end.
        field.setText("Go\uD83D\uDE00");
        field.setSelection(4);
        // ScriptInputConnection is an inner class of the web view, so it is built through
        // webView.new around the field's own connection.
        InputConnection keyboard = editor.webView.new ScriptInputConnection(field.onCreateInputConnection(new EditorInfo()));
        // Deleting one code point before the cursor must remove both halves of the pair, leaving
        // "Go" rather than a lone half.
        keyboard.deleteSurroundingTextInCodePoints(1, 0);
        assertEquals("Go", field.getText().toString());
    }

    @Test
    public void theNoteAndListScreensAnswerAfterBeingRecreated() throws Exception {
        ScriptActivity editor = open(false);
        // Started before the menu click, since opening the note asks the page for its text.
        pageAnswers(editor, "Call the harbour master.");
        shadowOf(editor).clickMenuItem(R.id.action_note);
        ActivityController<EditTextActivity> note = Robolectric.buildActivity(EditTextActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().recreate();
        note.get().onBackPressed();
        assertEquals("Call the harbour master.", shadowOf(note.get()).getResultIntent().getStringExtra("text"));

        shadowOf(editor).clickMenuItem(R.id.action_characters);
        ActivityController<ListViewActivity> list = Robolectric.buildActivity(ListViewActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().recreate();
        list.get().onBackPressed();
        // The sample has two characters; the round-trip test below adds one and counts three.
        assertEquals(2, ((java.util.ArrayList<?>) shadowOf(list.get()).getResultIntent().getSerializableExtra("items")).size());
    }

    @Test
    public void aReadOnlyDocumentIsNeverSaved() throws Exception {
        ScriptActivity editor = open(true);
        assertFalse(editor.webView.editable);
        String before = DocumentUtil.readText(new File(state.dataDir, SAMPLE + ".html").getPath());
        // Starts the timer directly and sends a change, so a save would be due if the read-only
        // state were ignored.
        editor.startIdleTimer();
        editor.js.send("change", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        editor.onBackPressed();

        assertTrue(editor.isFinishing());
        // String.valueOf turns null (no script evaluated at all) into "null", which passes; any
        // value request to the page fails this check.
        assertFalse(String.valueOf(shadowOf(editor.webView).getLastEvaluatedJavascript()).startsWith("JSInterface.setValue"));
        assertEquals(before, DocumentUtil.readText(new File(state.dataDir, SAMPLE + ".html").getPath()));
        assertFalse(data().has("editTime"));
    }

    @Test
    public void theCharacterListRoundTripReplacesAndSavesTheList() throws Exception {
        ScriptActivity editor = open(false);
        shadowOf(editor).clickMenuItem(R.id.action_characters);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ListViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("canEdit", false));

        ListViewActivity listView = Robolectric.buildActivity(ListViewActivity.class, started.intent).setup().get();
        listView.findViewById(R.id.floatingActionButton).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(add).getView()).setText("Anna");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Tapping a row returns the list and the row; the editor inserts it at the cursor.
        shadowOf((ListView) listView.findViewById(R.id.listView)).performItemClick(0);
        ShadowActivity shadowList = shadowOf(listView);
        assertEquals(Activity.RESULT_OK, shadowList.getResultCode());
        Intent result = shadowList.getResultIntent();

        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The sample's two characters plus Anna make three; the saved list has Anna at index 0,
        // and saving also sets editTime.
        assertEquals(3, editor.document.characters.size());
        assertEquals("Anna", data().getJSONObject("lists").getJSONArray("characters").getJSONObject(0).getString("name"));
        assertTrue(data().getLong("editTime") > 0);
        // The tapped row's name is inserted at the cursor as a quoted JavaScript string.
        assertEquals("insertText(\"Anna\")", shadowOf(editor.webView).getLastEvaluatedJavascript());
    }
}
