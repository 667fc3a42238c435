/*
 * Connects the app's SourceProvider model to Dropbox through one static DbxClientV2 that every
 * instance shares. The constructor looks up a token (stored preference first, else the token from
 * a finished Dropbox OAuth flow, which is then saved) and builds the client from it.
 * isAuthenticated only checks that a client exists, and each operation returns an empty list,
 * false or a default DocumentItem without one. Listing pages through a folder with a cursor,
 * metadata lookups map Dropbox metadata onto DocumentItem fields, copyEntry downloads and
 * moveEntry uploads. Logout revokes the token on a background thread, clears the stored token and
 * drops the shared client.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.dropbox.core.android.Auth;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FolderMetadata;

public class DropboxProvider extends SourceProvider {

    /**
     * Static, so every DropboxProvider shares one client: initClient replaces it for all of them
     * and logout clears it for all of them.
     */
    private static com.dropbox.core.v2.DbxClientV2 client;
    /**
     * Client identifier given to DbxRequestConfig in initClient; the constructor must set it
     * before calling initClient.
     */
    private static String appKey;

    DropboxProvider(Activity activity) {
        super(activity);

        appKey = "2131689521/4.0.12";

        // Null when neither preferences nor the Dropbox auth flow supply a token; initClient then
        // builds nothing, so this instance counts as authenticated only if another instance
        // already built the shared client.
        String accessToken = loadSavedPath(activity);
        initClient(accessToken);
    }

    // read from a Dropbox file
    @Override
    public DocumentItem getEntry(String source) {
        DocumentItem entry = new DocumentItem();
        // An unauthenticated call or a failing lookup yields a default DocumentItem, never null.
        if (!this.isAuthenticated()) return entry;

        try {
            // Both calls share one try, so a DbxException from createFolder skips getMetadata and
            // the default entry is returned.
            client.files().createFolder(source);
            entry = getMetadata(source);
        } catch (com.dropbox.core.DbxException e) {
            e.printStackTrace();
        }

        return entry;
    }

    // copy a file from Dropbox to a local file
    @Override
    public boolean copyEntry(String source, String targetPath) {
        if (!this.isAuthenticated()) return false;
        boolean result = false;

        try {
            // The target file is created or truncated before the download starts, so a failed
            // download leaves it in place while the method returns false.
            FileOutputStream outputStream = new FileOutputStream(targetPath);
            try {
                // Failures of any kind are logged and turned into false; nothing is thrown to the
                // caller.
                client.files().download(source).download(outputStream);
                result = true;
            } finally {
                outputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            Logger.error("DropboxProvider", "download(): FileNotFoundException: " + targetPath);
        }
        catch (com.dropbox.core.DbxException e) {
            e.printStackTrace();
            Logger.error("DropboxProvider", "download(): DbxException: " + source);
        }
        catch (IOException e) {
            Logger.error("DropboxProvider", "download(): IOException");
        }
        return result;
    }

    @Override
    public boolean createFolder(String path) {
        // Returns the conflict flag, which getMetadata sets to true only after its lookup
        // succeeds, for a file or a folder alike; true therefore means something exists at path.
        // After a failed lookup it is whatever a new DocumentItem holds.
        return getMetadata(path).conflict;
    }

    // get the file date and if it exists for a timestamp check
    @Override
    public DocumentItem getMetadata(String path) {
        DocumentItem entry = new DocumentItem();
        if (!isAuthenticated()) return entry;

        Metadata metadata;
        try {
            metadata = client.files().getMetadata(path);
        } catch (com.dropbox.core.DbxException e) {
            e.printStackTrace();
            return entry;
        }

        // The display path goes into both previewName and notes; originName is always "Dropbox"
        // for a found entry.
        entry.name = metadata.getName();
        entry.originName = "Dropbox";
        entry.previewName = metadata.getPathDisplay();
        entry.notes = metadata.getPathDisplay();
        entry.conflict = true;
        // detect if this is a folder or a file, and set the entry properties if it's a file.
        if (metadata instanceof com.dropbox.core.v2.files.FileMetadata) {
            // For files, thumbnail holds the revision string, modifiedTime the server time in
            // milliseconds since the epoch, and sourcePath that time formatted as text; folders
            // only get selected set to true.
            com.dropbox.core.v2.files.FileMetadata folderMetadata = (com.dropbox.core.v2.files.FileMetadata) metadata;
            entry.thumbnail = folderMetadata.getRev();
            entry.modifiedTime = folderMetadata.getServerModified().getTime();

            Date date = new Date(entry.modifiedTime);
            // Long date and long time in the device's default locale, so the text in sourcePath
            // varies with the locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            entry.sourcePath =  df.format(date);
        } else if (metadata instanceof FolderMetadata) {
            entry.selected = true;
        }

        return entry;
    }

    // fall back to the token from the Dropbox authentication and remember it
    @Override
    public String loadSavedPath(Context ctx) {
        String accessToken = super.loadSavedPath(ctx);

        // Auth.getOAuth2Token() is used only when no token is stored. A non-null result is saved, so later
        // launches read it from preferences.
        if (accessToken == null || accessToken.isEmpty()) {
            accessToken =  Auth.getOAuth2Token();
            if (accessToken != null) {
                saveSavedPath(ctx, accessToken);
            }
        }

        return accessToken;
    }

    @Override
    public boolean isAuthenticated() {
        // Only checks that a client exists; a revoked or expired token still counts as
        // authenticated until a call fails.
        return client != null;
    }

    @Override
    protected ArrayList<DocumentItem> fetchEntries(String path) {
        ArrayList<DocumentItem> entries = new ArrayList<>();
        if (!this.isAuthenticated()) return entries;

        boolean keepGoing;
        String cursor = null;
        do {
            try {
                // starting from root?
                if (path.equals("/")) path = "";
                // The first pass lists the folder, later passes continue from the previous page's
                // cursor until getHasMore is false; a folder spread over three pages takes one
                // listFolder and two listFolderContinue calls.
                ListFolderResult lfr = cursor == null ? client.files().listFolder(path) : client.files().listFolderContinue(cursor);
                for (Metadata child : lfr.getEntries()) {
                    DocumentItem entry = new DocumentItem(true);
                    entry.name = child.getName();
                    entry.previewName = child.getPathDisplay();
                    entry.notes = child.getPathDisplay();

                    if (child instanceof com.dropbox.core.v2.files.FileMetadata) {
                        com.dropbox.core.v2.files.FileMetadata md = (com.dropbox.core.v2.files.FileMetadata) child;
                        entry.thumbnail = md.getRev();
                        entry.modifiedTime = md.getServerModified().getTime();
                    } else if (child instanceof FolderMetadata) {
                        entry.selected = true;
                    }
                    entries.add(entry);
                }
                keepGoing = lfr.getHasMore();
                cursor = lfr.getCursor();
            } catch (com.dropbox.core.DbxException e) {
                Logger.error("DropboxProvider", "listContents(): DbxException: " + path);
                // A failure on any page ends the loop, and entries gathered from earlier pages are
                // still returned.
                keepGoing = false;
            }
        } while(keepGoing);

        return entries;
    }

    @Override
    public void login(Activity activity) {
        if (this.isAuthenticated()) return;

        // Does nothing while a client exists. isDemo picks the key, and rotate with 6 swaps its
        // first six and last six characters. This only starts the Dropbox auth activity; the
        // resulting token is read later through Auth.getOAuth2Token in loadSavedPath.
        Auth.startOAuth2Authentication(activity,
            AppState.getInstance().isDemo.booleanValue() ?
                DocumentUtil.rotate("YOUR_DROPBOX_DEMO_APP_KEY", 6) :
                DocumentUtil.rotate("YOUR_DROPBOX_APP_KEY", 6)
            );
    }

    @Override
    public void logout(final Activity activity) {
        if (!this.isAuthenticated()) return;
        // Captured in a final local so the background thread revokes this client even after the
        // static field is set to null below; revoke failures are only printed.
        final com.dropbox.core.v2.DbxClientV2 revoked = client;
        new Thread() {
            @Override
            public void run() {
                try {
                    revoked.auth().tokenRevoke();
                } catch (com.dropbox.core.DbxException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // remember to forget
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("dropbox_token", "").apply();

        // The preference cleared above uses the same key getPreferenceKey returns, and an empty
        // value makes loadSavedPath fall back to Auth.getOAuth2Token.
        client = null;
    }

    @Override
    public void saveSavedPath(Context ctx, String path) {
        super.saveSavedPath(ctx, path);
    }

    // write a file to Dropbox
    @Override
    public boolean moveEntry(String sourcePath, String targetPath) {
        if (!this.isAuthenticated()) return false;
        boolean result = false;

        try {
            // Reads the local file at sourcePath; the local file is left in place after the
            // upload.
            FileInputStream inputStream = new FileInputStream(sourcePath);
            try {
                // This runs only when a metadata lookup on the target succeeds, that is, when
                // something already exists there. That file is replaced by the upload, not before it.
                com.dropbox.core.v2.files.WriteMode mode = com.dropbox.core.v2.files.WriteMode.ADD;
                if (createFolder(targetPath)) {
                    mode = com.dropbox.core.v2.files.WriteMode.OVERWRITE;
                }

                // Sends the whole stream and finishes the upload in one call; any failure is
                // logged and leaves result false.
                client.files().uploadBuilder(targetPath).withMode(mode).uploadAndFinish(inputStream);
                result = true;
            } finally {
                inputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            Logger.error("DropboxProvider", "upload(): FileNotFoundException: " + sourcePath);
        }
        catch (com.dropbox.core.DbxException e) {
            e.printStackTrace();
            Logger.error("DropboxProvider", "upload(): DbxException: " + targetPath);
        }
        catch (IOException e) {
            Logger.error("DropboxProvider", "upload(): IOException");
        }
        return result;
    }

    void initClient(String token) {
        // A null token returns without touching the static client, so a client built earlier stays
        // in use.
        if (token == null) return;

        com.dropbox.core.DbxRequestConfig requestConfig = new com.dropbox.core.DbxRequestConfig(appKey);
        client = new com.dropbox.core.v2.DbxClientV2(requestConfig, token);
    }

    @Override
    public String getPreferenceKey() {
        // Also the preference that logout clears to an empty string.
        return "dropbox_token";
    }

    @Override
    public String getProviderName() {
        return "Dropbox";
    }
}
