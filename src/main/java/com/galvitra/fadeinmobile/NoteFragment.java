/*
 * Shows a note in a full-size EditText under its own toolbar, which the fragment installs as the
 * activity's action bar with an up button. The view reads its text, background color and read-only
 * flag from the saved arguments once, when it is created, and the host reads or replaces the text
 * through getText and setText.
 */
package com.galvitra.fadeinmobile;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galvitra.fadeinmobilefree.R;

/**
 * Arguments must be supplied through setArguments before the view is created, because onCreateView reads
 * them in applyArguments.
 */
public class NoteFragment extends Fragment {

    private EditText editText;
    /**
     * Kept by the setArguments override so applyArguments can read it; the same Bundle also goes
     * to the Fragment base class.
     */
    Bundle arguments;
    boolean readOnly;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edittext, container, false);
        editText = (EditText) v.findViewById(R.id.editText);
        // Reset on every view creation, so a recreated view takes the flag from the arguments
        // again.
        readOnly = false;

        // Find the toolbar view inside the fragment layout
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // configure the toolbar
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.action_note);
        }

        applyArguments();
        return v;
    }

    private void applyArguments()
    {
        String text = arguments.getString("text");
        if (text != null)
            setText(text);

        String background = arguments.getString("backgroundColor");
        if (background != null)
            editText.setBackgroundColor(Color.parseColor(background));

        readOnly = arguments.getBoolean("readOnly", false);
        if (readOnly)
        {
            // Disabling the whole EditText stops focus and editing, while getText still returns
            // the shown text.
            editText.setEnabled(false);
        }

        // Set after the text and the read-only state, whichever way readOnly went: multi-line
        // input with sentence capitalization.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    @Override
    public void setArguments(Bundle arguments)
    {
        super.setArguments(arguments);
        this.arguments = arguments;
    }

    String getText()
    {
        // Needs the view to exist, because editText is assigned only in onCreateView; before that
        // it is null.
        return editText.getText().toString();
    }

    void setText(String text)
    {
        editText.setText(text);
    }
}
