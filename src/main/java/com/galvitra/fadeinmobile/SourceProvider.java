/*
 * Abstract base for storage backends. Subclasses supply listing, metadata, authentication and file
 * operations. The base adds listEntries, which stamps each fetched item, path helpers with "/" as
 * the default root, and a saved path stored in default shared preferences under the subclass's
 * key. setCurrentPath also mirrors the path into ProviderRegistry under getProviderName.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class SourceProvider {

    abstract protected ArrayList<DocumentItem> fetchEntries(String path);

    abstract public DocumentItem getEntry(String path);

    abstract public DocumentItem getMetadata(String path);

    abstract public String getPreferenceKey();

    abstract public String getProviderName();

    abstract public boolean isAuthenticated();

    abstract public void login(Activity activity);

    abstract public void logout(Activity activity);

    abstract public boolean createFolder(String path);

    abstract public boolean copyEntry(String path, String newPath);

    abstract public boolean moveEntry(String path, String newPath);

    String currentPath;

    /**
     * The activity is not used here.
     */
    SourceProvider(Activity activity) {
    }

    /**
     * fetchEntries must not return null. Each item gets the provider name as originName, and its
     * sourcePath is overwritten with modifiedTime, read as epoch milliseconds and formatted as a
     * long date and time in the default locale.
     */
    ArrayList<DocumentItem> listEntries(String path) {
        ArrayList<DocumentItem> entries = fetchEntries(path);
        for (DocumentItem entry: entries) {
            entry.originName = this.getProviderName();
            Date date = new Date(entry.modifiedTime);
            entry.sourcePath = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
        }
        return entries;
    }

    String getCurrentPath() {
        return currentPath;
    }

    public String getEntryPath(DocumentItem entry) {
        return entry.previewName;
    }

    /**
     * Returns "" for the root. "/a/b/" drops the trailing slash and yields "/a", while "/a" cuts
     * to an empty string and yields "/".
     */
    public String getParentPath(String path) {
        String retVal = "";
        if (!path.equals(getRootPath())) {
            retVal = "/";
            if ((path.length() > 1) && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int slashIndex = path.lastIndexOf('/');
            if (slashIndex > -1) {
                path = path.substring(0, slashIndex);
            }
            if (!path.isEmpty()) {
                retVal = path;
            }
        }
        return retVal;
    }

    public String getRootPath() { return "/"; }

    public String loadSavedPath(Context context) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when nothing has been saved under this provider's key.
        return prefs.getString(getPreferenceKey(), null);
    }

    public void saveSavedPath(Context context, String path) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(getPreferenceKey(), path);
        // apply writes in the background; the new value is readable through prefs right away.
        prefsEditor.apply();
    }

    void setCurrentPath(String path) {
        currentPath = path;
        // Keeps the registry's remembered path equal to this provider's current path.
        ProviderRegistry.getInstance().setPath(getProviderName(), currentPath);
    }

}
