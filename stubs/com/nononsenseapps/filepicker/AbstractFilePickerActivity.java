// Stand-in for the file picker library's AbstractFilePickerActivity (stubs/): a modified build of it
// can't be had, so this holds only what PickerActivity calls or overrides, on AndroidX.
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Reads the picker's extras, shows the fragment from getFragment in the content container and
 * leaves the picked Uri to the subclass's onFilePicked.
 */
public abstract class AbstractFilePickerActivity<T> extends AppCompatActivity
        implements AbstractFilePickerFragment.OnFilePickedListener {

    protected abstract AbstractFilePickerFragment<T> getFragment(String startPath, int mode, boolean allowMultiple,
            boolean allowCreateDir, boolean allowExistingFile, boolean singleClick);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AbstractFilePickerFragment<T> fragment = getFragment(intent.getStringExtra("nononsense.intent.START_PATH"),
                intent.getIntExtra("nononsense.intent.MODE", AbstractFilePickerFragment.MODE_FILE),
                intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false),
                intent.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", false),
                intent.getBooleanExtra("android.intent.extra.ALLOW_EXISTING_FILE", false),
                intent.getBooleanExtra("nononsense.intent.SINGLE_CLICK", false));
        // Replaced on every start, so a fragment restored without its subclass's setup never shows.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onCancelled() {
        // Only the cancel result is set here; the picked result is left to the subclass, while the
        // library activity returns picked Uris itself.
        setResult(RESULT_CANCELED);
        finish();
    }
}
