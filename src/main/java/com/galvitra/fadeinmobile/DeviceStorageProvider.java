/*
 * Gives the app's document picker access to files on the device through one of two back ends,
 * chosen by API level. Below Android 10 (Q) it works on plain java.io.File paths under external
 * storage; from Q on it works through the Storage Access Framework inside one tree the user
 * picked. On Q and later, rootDocument holds the signed-in state: the constructor or
 * handleRootSelection sets it from a saved or newly picked tree URI, login asks the user to pick
 * one, and logout releases the grant and clears it. Paths on Q and later are content URI strings,
 * split at their last slash (real or encoded) by normalizePath and getParentPath. Listing,
 * metadata, copying in and out, folder creation and existence checks return empty items or false
 * while unauthenticated.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DeviceStorageProvider extends SourceProvider {
    /**
     * The application context rather than the activity, so queries and lookups here do not keep
     * the passed activity referenced.
     */
    private final Context context;
    /**
     * Root of the picked document tree on Android 10 and later, where null means not
     * authenticated; on older versions it stays null and is never consulted.
     */
    private DocumentFile rootDocument = null;

    DeviceStorageProvider(Activity activity) {
        super(activity);
        this.context = activity.getApplicationContext();

        // A tree URI saved earlier by handleRootSelection restores both the current path and the
        // root, so the user is not asked again; with nothing saved the provider starts
        // unauthenticated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String s = loadSavedPath(activity);
            if (s != null && !s.isEmpty()) {
                setCurrentPath(s);
                rootDocument = DocumentFile.fromTreeUri(activity, Uri.parse(s));
            }
        }
    }

    /**
     * Turns the last percent-encoded slash into a real '/' when no encoded colon or real slash
     * comes after it, so a document URI can be split into parent and name with lastIndexOf('/').
     * Example: "a%3Ab%2Fc" has %2F at 5, %3A at 1 and no '/', so it becomes "a%3Ab/c". "a%2Fb%3Ac"
     * is returned unchanged because its colon comes later. Only the last encoded slash is ever
     * replaced.
     */
    private String normalizePath(String path) {
        int lastIndexOfEncSlash = path.lastIndexOf("%2F");
        int lastIndexOfEncColon = path.lastIndexOf("%3A");
        int lastIndexOfRealSlash = path.lastIndexOf('/');

        if (lastIndexOfEncSlash > lastIndexOfEncColon && lastIndexOfEncSlash > lastIndexOfRealSlash) {
            path = path.substring(0, lastIndexOfEncSlash) + "/" + path.substring(lastIndexOfEncSlash + 3);
        }
        return path;
    }

    /**
     * Finds the document for a child URI by splitting the URI into a parent URI and a decoded file
     * name, listing the parent's children through the content resolver, and returning the first
     * child whose display name equals that name. Returns null before Android 10, when no child
     * matches, or when any step throws; a throw is logged, not passed on.
     */
    private DocumentFile getDocumentFile(String uri) {
        DocumentFile result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor c = null;
            try {
                uri = normalizePath(uri);

                Uri fileUri = Uri.parse(getParentPath(uri));
                // Decoding turns the last segment into a plain display name, the same form
                // DocumentFile.getName() returns, so the comparison below can match.
                String fname = Uri.decode(uri.substring(uri.lastIndexOf('/') + 1));

                final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(fileUri,
                        DocumentsContract.getDocumentId(fileUri));

                c = context.getContentResolver().query(childrenUri, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID
                }, null, null, null);

                // The scan is linear, building one DocumentFile per child, so its cost grows with
                // the folder's size; if two children share a display name, the first row the
                // provider returns wins.
                while (c != null && c.moveToNext()) {
                    final Uri docUri0 = DocumentsContract.buildDocumentUriUsingTree(fileUri, c.getString(0));

                    DocumentFile doc = DocumentFile.fromSingleUri(this.context, docUri0);

                    if (doc != null && doc.getName() != null && doc.getName().equals(fname)) {
                        result = doc;
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.warn("DeviceProvider", "getDocumentFile(): Failed query: " + e);
            } finally {
                // Closing in finally releases the cursor even when the loop breaks early or the
                // query throws.
                if (c != null) FileUtils.closeQuietly(c);
            }
        }

        return result;
    }

    /**
     * Compares after decoding, so the same location written with %2F or %3A on one side and '/' or
     * ':' on the other counts as equal.
     */
    private boolean pathsEqual(String path1, String path2) {
        return Uri.decode(path1).equals(Uri.decode(path2));
    }

    @Override
    public boolean isAuthenticated() {
        // Plain file paths before Android 10 need no tree grant, so access is always reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return rootDocument != null;
    }

    @Override
    protected ArrayList<DocumentItem> fetchEntries(String parentPath) {
        Logger.debug("DeviceProvider", "listContents(): " + parentPath);

        ArrayList<DocumentItem> entries = new ArrayList<>();

        if (!isAuthenticated()) return entries;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File f = new File(parentPath);

            // listFiles returns null when the path is not a readable directory, which leaves the
            // list empty.
            File[] dirs = f.listFiles();
            if (dirs != null) {
                for (File i : dirs) {
                    DocumentItem item = new DocumentItem(true);
                    item.name = i.getName();
                    // previewName holds the child's full path, the form that getEntryPath later
                    // reads back.
                    item.previewName = i.getPath();
                    item.summary = parentPath;
                    item.notes = i.getPath();
                    item.modifiedTime = i.lastModified();
                    item.selected = i.isDirectory();

                    entries.add(item);
                }
            }
        } else {
            Cursor c = null;
            try {
                // parentPath must be a document URI inside the granted tree; if parsing or the
                // query fails, the exception is logged and whatever entries were already collected
                // are returned.
                final Uri parentUri = Uri.parse(parentPath);
                final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri,
                        DocumentsContract.getDocumentId(parentUri));

                c = context.getContentResolver().query(childrenUri, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID
                }, null, null, null);

                while (c != null && c.moveToNext()) {
                    // Child URIs are built under the parent's tree, so they stay covered by the
                    // tree grant.
                    final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, c.getString(0));

                    DocumentFile doc = DocumentFile.fromSingleUri(this.context, docUri);
                    if (doc != null) {
                        DocumentItem ne = new DocumentItem(true);
                        ne.name = doc.getName();
                        ne.previewName = doc.getUri().toString();
                        ne.summary = parentPath;

                        Logger.debug("DeviceProvider", String.format("Adding '%s': %s", ne.name, ne.previewName));

                        ne.notes = doc.getUri().toString();
                        ne.modifiedTime = doc.lastModified();
                        ne.selected = doc.isDirectory();

                        entries.add(ne);
                    }
                }
            } catch (Exception e) {
                Logger.warn("DeviceProvider", "listContents(): Failed query: " + e);
            } finally {
                if (c != null) FileUtils.closeQuietly(c);
            }
        }

        return entries;
    }

    @Override
    public String getPreferenceKey() {
        return "device_token";
    }

    @Override
    public String getProviderName() {
        return "Device Storage";
    }

    @Override
    public String getRootPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            // Unauthenticated, this yields "/", the same value that logout stores as the current
            // path.
            return isAuthenticated()? rootDocument.getUri().toString() : "/";
        }
    }

    /**
     * On Android 10 and later, the root prefix is set aside, the rest loses a trailing slash and
     * is normalized, it is cut at its last '/', and the prefix is put back. Example with root R
     * and folderPath R + "/d/v%3AA%2FB": the rest normalizes to "/d/v%3AA/B", is cut to
     * "/d/v%3AA", and R + "/d/v%3AA" is returned. A rest with nothing before its last slash gives
     * the prefix alone, or "/" when there is no prefix.
     */
    @Override
    public String getParentPath(String folderPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File f = new File(folderPath);

            // A path with no parent, such as "/", gives "", matching what the root check returns
            // on Q.
            return f.getParentFile() != null? f.getParentFile().getPath() : "";
        } else {
            // The root itself has no parent and returns "", so callers can tell there is nothing
            // above it.
            if (pathsEqual(folderPath, getRootPath())) return "";

            String prefix = "";
            // A path outside the root is split as it stands, with no prefix to restore.
            if (folderPath.startsWith(getRootPath())) {
                prefix = getRootPath();
                folderPath = folderPath.substring(prefix.length());
            }

            // remove trailing slash
            if (folderPath.length() > 1 && folderPath.endsWith("/")) {
                folderPath = folderPath.substring(0, folderPath.length() - 1);
            }

            // turn a trailing encoded slash into a real one
            folderPath = normalizePath(folderPath);

            String result = "";
            int lastSlash = folderPath.lastIndexOf('/');
            if (lastSlash > -1) {
                result = folderPath.substring(0, lastSlash);
            }

            result = prefix + result;
            return result.isEmpty()? "/" : result;
        }
    }

    @Override
    public void login(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Acts only on Android 10 and later, and only while no root is held; a saved URI
            // restores the root without prompting.
            if (isAuthenticated()) return;

            String uri = loadSavedPath(activity);
            if (uri != null && !uri.isEmpty()) {
                rootDocument = DocumentFile.fromSingleUri(this.context, Uri.parse(uri));
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Allow Access to Device Storage")
                        .setMessage("Android requires you to grant " + AppState.getInstance().appFullName +
                                " permission to access your device storage. \n\nPlease navigate " +
                                "to the device storage folder that you wish to use.\n\n" +
                                "(Also please ensure you have granted storage permissions for this app.)")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The system folder picker's result goes to the activity's
                                // onActivityResult under the request code below, not to this
                                // listener.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                                // request code for picking the root folder
                                activity.startActivityForResult(intent, 2000);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog, leaving the provider unauthenticated
                            // until login runs again.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        }
    }

    @Override
    public void logout(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isAuthenticated()) return;
            try {
                // Read and write grants are released in separate calls; if one throws, it is
                // logged and any later release in the try is skipped, but the state below is still
                // cleared, so logout always ends unauthenticated.
                activity.getContentResolver().releasePersistableUriPermission(rootDocument.getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.getContentResolver().releasePersistableUriPermission(rootDocument.getUri(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                Logger.error("DeviceProvider", "" + e);
            }
            rootDocument = null;
            setCurrentPath("/");
            // Clearing the saved path stops the constructor and login from restoring this root on
            // their next run.
            saveSavedPath(activity, "");
        }
    }

    /**
     * Creates a directory at path and describes it. Before Android 10 this uses File.mkdir, which
     * fails if the directory exists or its parent is missing. From Android 10 it calls
     * createDirectory on the document parsed from path, using that document's own name. The name,
     * path and selected flag are set only when creation succeeds, and summary is then derived from
     * that path.
     */
    @Override
    public DocumentItem getEntry(String path) {
        DocumentItem e = new DocumentItem();
        if (!isAuthenticated()) return e;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File f = new File(path);

            if (f.mkdir()) {
                e.name = f.getName();
                e.previewName = f.getPath();
                e.selected = true;
            }
        } else {
            DocumentFile df = DocumentFile.fromSingleUri(this.context, Uri.parse(path));

            if (df != null && df.getName() != null &&
                    df.createDirectory(df.getName()) != null) {
                e.name = df.getName();
                e.previewName = df.getUri().toString();
                e.selected = true;
            }
        }

        if (!e.previewName.isEmpty()) {
            e.summary = getParentPath(e.previewName);
        }
        return e;
    }

    /**
     * Builds a readable location label, not a usable URI. Before Android 10 it is the file path.
     * Later, it decodes previewName, drops the decoded root and walks the segments from the end,
     * keeping only the text after each segment's last ':'. Example: rest "/d/v:A/B" gives "/B",
     * then "/v:A" becomes "A" for "A/B", which regains its slash as "/A/B", then "/d" gives
     * "/d/A/B". The method returns "Device Storage/d/A/B".
     */
    @Override
    public String getEntryPath(DocumentItem entry) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return entry.previewName;
        } else {
            String result = "";

            String path = Uri.decode(entry.previewName);
            if (path.startsWith(Uri.decode(getRootPath()))) {
                path = path.substring(Uri.decode(getRootPath()).length());
            }

            while (!path.isEmpty()) {
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0) {
                    String part = path.substring(lastSlash);
                    if (part.lastIndexOf(':') >= 0) {
                        part = part.substring(part.lastIndexOf(':') + 1);
                    }
                    result = part + result;
                } else {
                    // A remainder with no slash is taken whole, and setting lastSlash to 0 empties
                    // path, which ends the loop.
                    lastSlash = 0;
                    result = path + result;
                }

                // A segment cut at ':' loses its leading slash, so one is restored before the next
                // segment is prefixed.
                result = result.startsWith("/")? result: "/" + result;
                path = path.substring(0, lastSlash);
            }

            return "Device Storage" + result;
        }
    }

    /**
     * Copies the entry at path (a file path, or a content URI from Android 10) into the local file
     * localPath. Returns false when unauthenticated or when the source cannot be opened.
     */
    @Override
    public boolean copyEntry(String path, String localPath) {
        if (!isAuthenticated()) return false;

        Logger.debug("DeviceProvider", "download() " + path + " to " + localPath);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return DocumentUtil.copyFile(new File(path), new File(localPath));
        } else {
            try {
                Uri uri = Uri.parse(path);
                InputStream inputStream = this.context.getContentResolver().openInputStream(uri);

                return DocumentUtil.copyStreamToFile(inputStream, new File(localPath));
            } catch (FileNotFoundException e) {
                Logger.error("DeviceProvider", "download(): FileNotFoundException: " + path);
                return false;
            }
        }
    }

    /**
     * Copies the local file at path to localPath and leaves the source in place. From Android 10,
     * localPath is a document URI whose parent must be a folder in the granted tree, because the
     * new document is created there.
     */
    @Override
    public boolean moveEntry(String path, String localPath) {
        if (!isAuthenticated()) return false;

        Logger.debug("DeviceProvider", "upload() " + path + " to " + localPath);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return DocumentUtil.copyFile(new File(path), new File(localPath));
        } else {
            try {
                // Normalised so the name and the parent URI split at the final encoded slash,
                // matching getDocumentFile.
                localPath = normalizePath(localPath);
                String fname = Uri.decode(localPath.substring(localPath.lastIndexOf('/') + 1));

                // Deleting an existing document of the same name first lets the new one take that
                // name instead of sitting next to it.
                DocumentFile doc = getDocumentFile(localPath);
                if (doc != null && doc.exists()) {
                    doc.delete();
                }

                Logger.debug("DeviceProvider", "createFile() in: " +
                        getParentPath(localPath) + ": " + fname);

                Uri uri = DocumentsContract.createDocument(context.getContentResolver(),
                        Uri.parse(getParentPath(localPath)), "application/x-fadein-document", fname);

                // createDocument gives null when the provider refuses to create the document,
                // which is reported as false.
                if (uri != null) {
                    OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                    return DocumentUtil.copyFileTo(new File(path), outputStream);
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                Logger.error("DeviceProvider", "upload(): " + e);
                return false;
            }
        }
    }

    /**
     * Checks only that path exists as a file or directory and creates nothing. From Android 10 the
     * check goes through getDocumentFile, so the parent must be listable and the name must match a
     * child's display name.
     */
    @Override
    public boolean createFolder(String path) {
        if (!isAuthenticated()) return false;
        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File f = new File(path);
            result = f.exists();
        } else {
            DocumentFile doc = getDocumentFile(path);
            result = doc != null && doc.exists();
        }

        return result;
    }

    /**
     * Fills an item for an existing file or folder, or returns a blank item when unauthenticated
     * or when nothing is found.
     */
    @Override
    public DocumentItem getMetadata(String path) {
        Logger.debug("DeviceProvider", "getMetaData(): " + path);
        DocumentItem e = new DocumentItem();
        if (!isAuthenticated()) return e;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Uses the existence check above, so a missing path returns the blank item before any
            // field is read.
            if (!createFolder(path)) return e;
            File f = new File(path);

            e.name = f.getName();
            e.previewName = f.getPath();
            e.notes = f.getPath();
            e.modifiedTime = f.lastModified();
            e.selected = f.isDirectory();
        } else {
            DocumentFile df = getDocumentFile(path);

            if (df != null && df.exists()) {
                e.name = df.getName();
                e.previewName = df.getUri().toString();
                e.notes = df.getUri().toString();
                e.modifiedTime = df.lastModified();
                e.selected = df.isDirectory();
            } else {
                return e;
            }
        }

        // Reached only for entries found above, since both branches return early otherwise.
        e.conflict = true;
        e.originName = "Device Storage";
        e.summary = getParentPath(path);

        Logger.debug("DeviceProvider", "parentPath: " + e.summary);

        Date m = new Date(e.modifiedTime);
        // The text uses the device's default locale and time zone, so it is for display, not for
        // parsing back.
        String format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(m);
        e.sourcePath = format;
        return e;
    }

    /**
     * Takes a tree URI, makes it the root and the current path, saves it for the constructor and
     * login to restore, and opens it in the picker. If no DocumentFile can be built from the URI,
     * the method returns with rootDocument null, so any earlier root is dropped and the provider
     * reads as unauthenticated.
     */
    void handleRootSelection(Context context, Uri uri, PickerFragment picker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Logger.debug("DeviceProvider", "handleRootUriSelection(): uri = " + uri.toString());

            rootDocument = DocumentFile.fromTreeUri(context, uri);
            if (rootDocument == null) return;

            String path = rootDocument.getUri().toString();
            setCurrentPath(path);
            saveSavedPath(context, path);

            // A minimal item carrying the root path, marked selected the way listed folders are,
            // is handed to the picker.
            DocumentItem e = new DocumentItem();
            e.selected = true;
            e.previewName = path;
            picker.goToDir(e);
        }
    }
}
