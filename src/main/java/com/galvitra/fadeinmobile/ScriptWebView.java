/*
 * A WebView whose keyboard input passes through a wrapping InputConnection before reaching the
 * page's own connection. The wrapper forwards most calls unchanged. While editable is false it
 * reports text-changing calls as handled without applying them, and lets only arrow and page keys
 * through sendKeyEvent. commitText removes a trailing tab or newline and posts it to the main
 * thread as key code 9 or 13, evaluated in the page as processKeyCode. With smartQuotes on,
 * straight quotes become curly ones. setJavascriptInterface must run before such keys arrive,
 * since bridge and handler start null, and setScriptActivity must run before editable text is
 * committed.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;

import java.util.Locale;

public class ScriptWebView extends WebView {

    /**
     * An inner class, so it reads editable and smartQuotes from the view on each call; toggling
     * them takes effect without recreating the connection.
     */
    class ScriptInputConnection implements InputConnection {

        InputConnection delegate;

        ScriptInputConnection(InputConnection delegate) {
            this.delegate = delegate;
        }

        /**
         * Locale.US keeps the number in ASCII digits, e.g. "processKeyCode(13)".
         */
        private void sendKeyCode(int keyCode) {
            bridge.eval(String.format(Locale.US, "processKeyCode(%d)", keyCode));
        }

        @Override
        public boolean beginBatchEdit() {
            return delegate.beginBatchEdit();
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            return delegate.clearMetaKeyStates(states);
        }

        @Override
        public void closeConnection() {
            // closeConnection exists on the delegate only from Android N; on older versions this
            // does nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                delegate.closeConnection();
            }
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            // Returning true tells the keyboard the call was consumed while the document stays
            // unchanged.
            if (!editable) { return true; }
            return delegate.commitCompletion(text);
        }

        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
            // commitContent exists from API 25; returning false on older versions means the
            // content was not accepted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                return delegate.commitContent(inputContentInfo, flags, opts);
            } else {
                return false;
            }
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            if (!editable) { return true; }
            return delegate.commitCorrection(correctionInfo);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (!editable) { return true; }
            // Every accepted commit restarts the activity's idle timer.
            scriptActivity.startIdleTimer();
            int keyToSend = 0;
            // Only the last character is checked. "abc\n" commits "abc" and then sends 13, while
            // "\t" alone commits nothing and only sends 9. A tab or newline elsewhere in the text
            // is kept.
            if (text.length() > 0) {
                switch (text.charAt(text.length() - 1)) {
                    case '\t':
                        keyToSend = 9;
                        break;
                    case '\n':
                        keyToSend = 13;
                        break;
                }
                if (keyToSend != 0) {
                    text = text.subSequence(0, text.length() - 1);
                }
            }
            // Longer text is converted in one pass by DocumentUtil.smartQuotes. A single character
            // is judged by the character before the cursor.
            if (smartQuotes) {
                if (text.length() > 1) {
                    text = DocumentUtil.smartQuotes(text.toString());
                } else if (text.length() == 1) {
                    // Defaults to newline so that a quote at the very start of the document counts
                    // as opening.
                    char c = '\n';
                    try {
                        // Fails when there is no text before the cursor; the default then stands.
                        c = delegate.getTextBeforeCursor(1, 0).charAt(0);
                    } catch (RuntimeException ignored) {
                        // we could be at the beginning of the file
                    }
                    // Typing " after a space or "(" gives “, and after a letter gives ”.
                    boolean openingQuote = (c == '\n') || (c == ' ') || (c == 160 /* NBSP */) || (c == '-') || (c == '/') || (c == '[') || (c == '{') || (c == '(');
                    c = text.charAt(0);
                    if ((c == '\"') || (c == '\'')) {
                        if (c == '\"') {
                            if (openingQuote) {
                                c = '“';
                            } else {
                                c = '”';
                            }
                        } else {
                            if (openingQuote) {
                                c = '‘';
                            } else {
                                c = '’';
                            }
                        }
                    }
                    // Characters other than quotes pass through unchanged.
                    text = "" + c;
                }
            }
            boolean retVal = true;
            // Empty text, such as a lone newline after stripping, is not committed and the call
            // reports true.
            if (text.length() > 0) {
                retVal = delegate.commitText(text, newCursorPosition);
            }
            // Posting runs the key code after this call returns, on the main looper, so the
            // committed text reaches the page before the key is processed.
            if (keyToSend > 0) {
                final ScriptInputConnection self = this;
                final int k = keyToSend;
                Runnable update = () -> {
                    self.sendKeyCode(k);
                };
                handler.post(update);
            }
            return retVal;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (!editable) { return true; }
            return delegate.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            if (!editable) { return true; }
            return delegate.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }

        @Override
        public boolean endBatchEdit() {
            return delegate.endBatchEdit();
        }

        @Override
        public boolean finishComposingText() {
            return delegate.finishComposingText();
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            return delegate.getCursorCapsMode(reqModes);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            return delegate.getExtractedText(request, flags);
        }

        @Override
        public Handler getHandler() {
            // getHandler exists on the delegate only from Android N; on older versions null is
            // returned.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                return delegate.getHandler();
            } else {
                return null;
            }
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            return delegate.getSelectedText(flags);
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            return delegate.getTextAfterCursor(n, flags);
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            return delegate.getTextBeforeCursor(n, flags);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            if (!editable) { return true; }
            return delegate.performContextMenuAction(id);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            return delegate.performEditorAction(editorAction);
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            return delegate.performPrivateCommand(action, data);
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            return delegate.reportFullscreenMode(enabled);
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            // requestCursorUpdates exists from Lollipop; on older versions false reports the
            // request as unsupported.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return delegate.requestCursorUpdates(cursorUpdateMode);
            } else {
                return false;
            }
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            // The DPAD range covers the four arrow keys, so a read-only view can still be scrolled
            // and navigated. Any other key is rejected with false.
            if (editable || ((keyCode >= KeyEvent.KEYCODE_DPAD_UP) && (keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)) || (keyCode == KeyEvent.KEYCODE_PAGE_UP) || (keyCode == KeyEvent.KEYCODE_PAGE_DOWN)) {
                return delegate.sendKeyEvent(event);
            } else {
                return false;
            }
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (!editable) { return true; }
            return delegate.setComposingRegion(start, end);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (!editable) { return true; }
            // The whole composing text is converted on every update, so quotes inside a word being
            // typed are converted as it grows.
            if (smartQuotes) {
                return delegate.setComposingText(DocumentUtil.smartQuotes(text.toString()), newCursorPosition);
            } else {
                return delegate.setComposingText(text, newCursorPosition);
            }
        }

        @Override
        public boolean setSelection(int start, int end) {
            return delegate.setSelection(start, end);
        }

    }

    /**
     * Must be set before editable text is committed, since commitText calls startIdleTimer on it.
     */
    ScriptActivity scriptActivity = null;

    ScriptJsBridge bridge = null;

    /**
     * When false, the wrapper blocks edits but still forwards queries, selection and navigation
     * keys.
     */
    boolean editable = true;

    boolean smartQuotes = false;

    Handler handler = null;

    public ScriptWebView(Context context) {
        super(context);
    }

    public ScriptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps only when the WebView offers a connection; a null base is returned as is.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection base = super.onCreateInputConnection(editorInfo);
        if (base != null) {
            return new ScriptInputConnection(base);
        } else {
            return base;
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Registers the bridge in the page under its own name and creates the main-looper handler used
     * to post key codes.
     */
    public void setJavascriptInterface(ScriptJsBridge bridge) {
        addJavascriptInterface(bridge, bridge.getName());
        this.bridge = bridge;
        handler = new Handler(Looper.getMainLooper());
    }

    public void setScriptActivity(ScriptActivity activity) {
        scriptActivity = activity;
    }

    public void setSmartQuotes(boolean smartQuotes) {
        this.smartQuotes = smartQuotes;
    }

}
