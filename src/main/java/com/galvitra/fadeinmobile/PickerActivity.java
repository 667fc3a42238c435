package com.galvitra.fadeinmobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.galvitra.fadeinmobilefree.R;
import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.util.Locale;

/**
 * File picker over one SourceProvider. The chosen Uri is returned together with the provider's
 * name under "source".
 */
@SuppressLint("Registered")
public class PickerActivity extends AbstractFilePickerActivity<DocumentItem> {
    SourceProvider provider;
    PickerFragment filePicker;
    /**
     * Kept when the intent carries no read-only extra.
     */
    protected boolean readOnly = false;

    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    protected AbstractFilePickerFragment<DocumentItem> getFragment(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
        filePicker = new PickerFragment();
        // A null start path opens at "/".
        filePicker.setArgs(startPath != null ? startPath : "/", mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        filePicker.setService(provider);
        filePicker.showProgress = true;
        return filePicker;
    }

    @Override
    public void onFilePicked(Uri uri) {
        Intent i = new Intent();
        i.setData(uri);
        i.putExtra("source", provider.getProviderName());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is acted on only when the provider is Google Drive. Its result is handed to
        // handleSignInIntent.
        if (requestCode == 1000) {
            if (provider.getProviderName().equals("Google Drive")) {
                GoogleDriveProvider drive = (GoogleDriveProvider)provider;
                if (resultCode == RESULT_OK && data != null) {
                    drive.handleSignInIntent(this, data);
                    // The sign-in's listener runs later on the main thread: reload after it.
                    new Handler(Looper.getMainLooper()).post(filePicker::reload);
                } else {
                    Logger.error("PickerActivity", String.format(Locale.US,"Unable to complete Google sign-in (resultCode: %d)", resultCode));
                    // Failed or canceled results are still passed on, possibly with null data, but
                    // the list is not reloaded.
                    drive.handleSignInIntent(this, data);
                }
            }
        } else if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // Persistable URI permissions exist from KitKat on. Without taking them, the
                // folder grant lasts only until the process ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (data.getData() != null) {
                        getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        ((DeviceStorageProvider)provider).handleRootSelection(this, data.getData(), filePicker);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks up the folder tree and leaves the activity only when navigateUp returns
        // false.
        if (!filePicker.navigateUp())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle inInstanceState) {
        Intent intent = getIntent();
        // Read before super.onCreate, so provider and readOnly are already set if the picker
        // fragment is built during it.
        if (intent != null) {
            // SETUP SERVICE PROVIDER
            final String proxyServiceProviderClass = intent.getStringExtra("provider");
            if (proxyServiceProviderClass != null)
                provider = ProviderRegistry.getInstance().getProvider(this, proxyServiceProviderClass);

            // READ-ONLY MODE
            readOnly = intent.getBooleanExtra("nononsense.intent.MY_READONLY_FILENAME", readOnly);
        }
        super.onCreate(inInstanceState);
        // SETUP ACTIVITY COMPONENTS
        TextView filenameEditText = (TextView)findViewById(R.id.nnf_text_filename);
        // The filename field is disabled, so a name can only come from picking an entry.
        if (filenameEditText != null) filenameEditText.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.account_menu, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The account item asks to reauthorize the current provider.
        if (id == R.id.action_account) {
            filePicker.confirmReauthorize();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exact class match, so subclasses skip this. On each resume an unauthenticated Dropbox
        // client is rebuilt from the saved path and login is tried. The list reloads only if that
        // succeeds.
        if (provider.getClass() == DropboxProvider.class) {
            final DropboxProvider dbox = (DropboxProvider)provider;
            if (!dbox.isAuthenticated()) {
                dbox.initClient(dbox.loadSavedPath(this));
                dbox.login(this);
                if (dbox.isAuthenticated())
                    filePicker.reload();
            }
        }
    }
}
