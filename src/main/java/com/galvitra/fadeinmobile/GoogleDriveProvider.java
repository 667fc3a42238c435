/*
 * Gives the app's source-provider interface access to the signed-in user's Google Drive. Sign-in
 * happens either silently in the constructor or through login followed by handleSignInIntent. Both
 * routes end in setupClientFromAccount, and the non-null driveService it sets is the only thing
 * isAuthenticated checks. Drive addresses items by id rather than by path, so every path-based
 * call first turns a slash path into an id: getFolderIdAtPath rebuilds folder paths from parent
 * ids, and fetchEntries lists a folder's children, which getMetadata and getFileIdAtPath then scan
 * by path. Uploads, downloads and folder creation then act on those ids.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@SuppressWarnings("FieldCanBeLocal")
public class GoogleDriveProvider extends SourceProvider {

    /**
     * Email of the signed-in account, or empty after logout or a failed sign-in; this value is
     * what gets passed to saveSavedPath.
     */
    private String accountEmail = "";

    // A client for interacting with the Google Sign-In API.
    private final GoogleSignInClient signInClient;

    // Drive API for interfacing with Google Drive.
    private com.google.api.services.drive.Drive driveService;

    GoogleDriveProvider(Activity activity) {
        super(activity);

        // Configure Google sign-in with access to Google Drive.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .requestEmail()
                .build();
        this.signInClient = GoogleSignIn.getClient(activity, signInOptions);

        // Check for an existing account.
        com.google.android.gms.tasks.Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        // isSuccessful is true only if the silent sign-in task has already completed successfully
        // at this point, so an account that needs an asynchronous round trip is not picked up here
        // and login must be used instead.
        if (task.isSuccessful()) {
            Logger.debug("GoogleProvider", "silentSignIn() successful");
            GoogleSignInAccount account = task.getResult();
            if (account != null) {
                setupClientFromAccount(activity, account);
            }
        }

    }

    @Override
    public String getProviderName() {
        return "Google Drive";
    }

    @Override
    public boolean isAuthenticated() {
        return (driveService != null);
    }

    @Override
    public void login(Activity activity) {
        if (isAuthenticated()) return;
        // Request code 1000 identifies the sign-in result when it comes back to the activity,
        // which has to hand it to handleSignInIntent before the Drive service exists.
        activity.startActivityForResult(signInClient.getSignInIntent(), 1000);
    }

    /** Handle the result of the sign-in activity. */
    void handleSignInIntent(final Context context, Intent data) {
        // Both listeners run only once the asynchronous task completes, so isAuthenticated stays
        // false until onSignInSuccess has run.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleSignInAccount -> GoogleDriveProvider.this.onSignInSuccess(context, googleSignInAccount))
                .addOnFailureListener(exception -> GoogleDriveProvider.this.onSignInFailure(context, exception));
    }

    private void onSignInSuccess(Context context, GoogleSignInAccount account) {
        Logger.debug("GoogleProvider", "handleSignInResult(): " + account.getDisplayName());
        setupClientFromAccount(context, account);
    }

    /** Create a Google Drive service using the given Google account. */
    private void setupClientFromAccount(Context context, GoogleSignInAccount account) {

        // Use the authenticated account to sign in to the Drive service.
        Logger.debug("GoogleProvider", "setupClientFromAccount(): " + account.getDisplayName());
        // The credential asks for the same full Drive scope as the sign-in options, and the
        // account selected here is the one whose token authorises every Drive request.
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton("https://www.googleapis.com/auth/drive"));
        credential.setSelectedAccount(account.getAccount());
        // Assigning driveService is what turns isAuthenticated true for every other method.
        driveService = new com.google.api.services.drive.Drive.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential)
                .setApplicationName(AppState.getInstance().appFullName).build();

        // The drive service may now be used to access Drive.
        accountEmail  = account.getEmail();
        saveSavedPath(context, accountEmail);

    }

    private void onSignInFailure(Context context, Exception exception) {
        Logger.errorWithThrowable("GoogleProvider", "handleSignInResult(): Unable to sign in.", exception);
        accountEmail = "";
        saveSavedPath(context, "");
    }

    @Override
    public void logout(Activity activity) {
        if (signInClient != null) {
            signInClient.signOut();
        }
        // With the service cleared, every Drive method returns its signed-out result: an empty
        // list, an empty DocumentItem, false, an empty id or "root".
        driveService = null;
        accountEmail = "";
        saveSavedPath(activity, "");

    }

    @Override
    protected ArrayList<DocumentItem> fetchEntries(String subpath) {

        final ArrayList<DocumentItem> entries = new ArrayList<>();

        if (!isAuthenticated()) {
            Logger.error("GoogleProvider", "listContents(): Not logged in.");
            return entries;
        }

        Logger.debug("GoogleProvider", "listContents(): " + subpath);

        // Convert path from Fade In root to a format Google Drive recognizes.
        String filtered = "";
        // The root "/" becomes an empty string, which getFolderIdAtPath matches to no folder and
        // so resolves to "root". It also keeps previewName from starting with two slashes: "/"
        // gives "/Draft.fadein", while "/Scripts" gives "/Scripts/Draft.fadein".
        if (!subpath.equals("/")) filtered = subpath;

        // Search for folders and supported files under this path.
        String searchQuery = String.format("'%s' in parents", getFolderIdAtPath(filtered));
        try {
            // Reads the single page this request returns, at most 1000 non-trashed children,
            // limited to folders and the four listed file extensions.
            com.google.api.services.drive.model.FileList filelist = driveService.files().list().setCorpora("user")
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setFields("files(id,name,mimeType,modifiedTime,fileExtension,parents,kind),nextPageToken")
                    .setQ("(mimeType='application/vnd.google-apps.folder' or fileExtension='fadein' or fileExtension='fdx' or fileExtension='fountain' or fileExtension='txt') and trashed=false and " + searchQuery)
                    .execute();

            if (filelist != null) {
                for (com.google.api.services.drive.model.File file : filelist.getFiles()) {
                    DocumentItem entry = new DocumentItem(true);
                    entry.name = file.getName();
                    entry.originName = "Google Drive";
                    entry.previewName = filtered + "/" + file.getName();
                    // notes carries the Drive file id, which getFileIdAtPath and the update in
                    // moveEntry read back; selected marks folders, which getMetadata uses to skip
                    // the date.
                    entry.notes = file.getId();
                    // getValue gives milliseconds since the epoch, which getMetadata later turns
                    // into a Date.
                    entry.modifiedTime = file.getModifiedTime().getValue();
                    if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                        entry.selected = true;
                    }
                    entries.add(entry);
                }
            }
            if (entries.size() == 0) {
                Logger.debug("GoogleProvider", "listContents(): no items found");

            }

        } catch (IOException exception) {
            exception.printStackTrace();
            Logger.error("GoogleProvider", "listContents(): failed for: " + subpath);
        }

        return entries;

    }

    // Whether an entry exists at the given path.
    @Override
    public boolean createFolder(String subpath) {
        // Nothing is created on Drive here; the result is read from the parent folder's listing
        // through getMetadata.
        return getMetadata(subpath).conflict;
    }

    @Override
    public boolean moveEntry(String sourcePath, String destPath) {

        if (!isAuthenticated()) return false;

        boolean success = false;
        com.google.api.services.drive.model.File requestBody = new com.google.api.services.drive.model.File();
        // destPath names the Drive target: its last segment becomes the file name and its parent
        // path is resolved to a folder id. A path with no parent gives null, which matches no
        // folder and so falls to "root".
        File sourceFile = new File(destPath);
        requestBody.setName(sourceFile.getName());
        ArrayList<String> parents = new ArrayList<>();
        parents.add(getFolderIdAtPath(sourceFile.getParent()));
        requestBody.setParents(parents);
        // Both the metadata and the uploaded content are typed application/zip, whatever the
        // file's extension.
        requestBody.setMimeType("application/zip");

        // sourcePath is a local file whose bytes are uploaded.
        File file = new File(sourcePath);
        com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent("application/zip", file);

        // An existing file gets the new content in place, so a failed upload leaves it as it was
        // and false is returned.
        try {
            // Replace existing file if it exists.
            DocumentItem metadata = getMetadata(destPath);
            // An entry already found at destPath is updated by the id held in notes, keeping its
            // name and parent; otherwise a new file is created. Both branches first list the
            // parent folder through getMetadata.
            if (metadata.conflict) {
                driveService.files().update(metadata.notes, null, mediaContent).execute();
            } else {
            driveService
                .files()
                .create(requestBody, mediaContent)
                .setFields("id")
                .execute();
            }

            success = true;
        } catch (IOException exception) {
            Logger.error("GoogleProvider", "IOException: " + destPath);
        }

        return success;
    }

    // Check whether a file exists, and if so, retrieve its metadata.
    @Override
    public DocumentItem getMetadata(String path) {

        DocumentItem entry = new DocumentItem();
        if (!isAuthenticated()) return entry;

        File sourceFile = new File(path);
        String parentPath = sourceFile.getParent();
        // Paths are compared verbatim with previewName, as fetchEntries built it from the parent
        // path.
        if (parentPath == null) parentPath = "/";

        ArrayList<DocumentItem> entries = fetchEntries(parentPath);
        for (DocumentItem item : entries) {
            if (item.previewName.equals(path)) {
                entry.conflict = true;
                // Only files, not folders, get their modification time written into sourcePath as
                // a long, locale-formatted date and time.
                if (!item.selected) {
                    Date date = new Date(item.modifiedTime);
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.LONG,
                            DateFormat.LONG);
                    item.sourcePath = dateFormat.format(date);
                }
                // The listed item itself is returned, carrying the file id in notes and the folder
                // flag in selected.
                entry = item;
                break;
            }
        }

        return entry;

    }

    @Override
    public boolean copyEntry(String sourcePath, String destPath) {

        if (!isAuthenticated()) return false;

        // The id comes from listing the parent folder; it is empty if nothing matches.
        String fileId = getFileIdAtPath(sourcePath);

        boolean success = false;
        try {
            // destPath is a local file: opening it creates or truncates that file before any byte
            // is downloaded, and try-with-resources closes the stream on every path.
            try (FileOutputStream fos = new FileOutputStream(destPath)) {
                driveService.files().get(fileId).executeMediaAndDownloadTo(fos);
                success = true;
            }
        } catch (FileNotFoundException e) {
            // Reached when the local destination cannot be opened for writing.
            Logger.error("GoogleProvider", "download(): FileNotFoundException: " + destPath);
        } catch (IOException e) {
            Logger.error("GoogleProvider", "download(): IOException id: " + fileId);
        }

        return success;
    }

    @Override
    public DocumentItem getEntry(String sourcePath) {

        DocumentItem item = new DocumentItem();
        if (!isAuthenticated()) return item;

        File sourceFile = new File(sourcePath);
        com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
        // Creates a Drive folder named after the last segment of sourcePath, then returns its
        // listing entry through getMetadata. The call goes ahead even if a folder of that name
        // already exists, since Drive allows duplicate names.
        folder.setMimeType("application/vnd.google-apps.folder");
        folder.setName(sourceFile.getName());
        // A path that is only a name, with no separator, gets no parents, so Drive places the
        // folder in the user's root.
        if (!sourceFile.getName().equals(sourcePath)) {
            ArrayList<String> parents = new ArrayList<>();
            parents.add(getFolderIdAtPath(sourceFile.getParent()));
            folder.setParents(parents);
        }

        try {
            //noinspection ConstantConditions
            if (false) throw new IOException();
            driveService.files().create(folder).setFields("id").execute();
            // If creation fails, item stays the empty DocumentItem.
            item = getMetadata(sourcePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * One folder during path resolution: path starts as "/name" and parentId as the folder's first
     * parent id, and both are rewritten as ancestors are folded in.
     */
    static class FolderEntry {
        String path;
        String id;
        String parentId;
        FolderEntry(String path, String id, String parentId) {
            this.path = path;
            this.id = id;
            this.parentId = parentId;
        }
    }

    private String getFileIdAtPath(String sourcePath) {

        if (!isAuthenticated()) return "";

        // Find the ID of the matching entry in the parent's contents.
        String fileId = "";
        File sourceFile = new File(sourcePath);
        String parentPath = sourceFile.getParent();
        if (parentPath == null) parentPath = "/";
        ArrayList<DocumentItem> entries = fetchEntries(parentPath);
        for (DocumentItem entry : entries) {
            if (entry.previewName.equals(sourcePath)) {
                // There is no break, so when one folder holds duplicate names the last listed
                // match wins.
                fileId = entry.notes;
            }
        }

        return fileId;
    }

    private String getFolderIdAtPath(String path) {

        if (!isAuthenticated()) return "root";

        Logger.debug("GoogleProvider", "getFolderIdAtPAth(): " + path);

        String folderId = "root";

        try {

            ArrayList<FolderEntry> entries = new ArrayList<>();
            // Lists every non-trashed folder the user owns, one page of up to 1000, and keeps only
            // the first parent of each.
            com.google.api.services.drive.model.FileList files = driveService.files()
                    .list()
                    .setCorpora("user")
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setFields("files(id,name,mimeType,parents),nextPageToken")
                    .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
                    .execute();

            if (files != null) {

                for (com.google.api.services.drive.model.File file : files.getFiles()) {
                    String parentId = "";
                    if (file.getParents() != null) {
                        parentId = file.getParents().get(0);
                    }
                    entries.add(new FolderEntry("/" + file.getName(), file.getId(), parentId));
                }

            }

            // Iterate over the entries until all parent IDs have been replaced by a path.
            boolean changed = true;
            // Each pass folds a folder's current path and parent into every entry whose parentId
            // is that folder's id. With A (id a, parent r) and B (id b, parent a), B goes from
            // "/B" with parent a to "/A/B" with parent r. Since r is the root id and is never
            // listed, the next pass changes nothing and the loop ends.
            while (changed) {
                changed = false;
                for (int i = 0; i < entries.size(); i += 1) {
                    for (FolderEntry entry : entries) {
                        if (entries.get(i).parentId.equals(entry.id)) {
                            entries.get(i).parentId = entry.parentId;
                            entries.get(i).path = entry.path + entries.get(i).path;
                            changed = true;
                        }
                    }
                }
            }

            // The first folder whose rebuilt path equals the request wins; the empty string and
            // any unmatched path leave "root".
            for (FolderEntry entry : entries) {
                if (entry.path.equals(path)) {
                    folderId = entry.id;
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("GoogleProvider", "getFolderIdAtPath: failed for: " + path);
        }

        return folderId;

    }

    @Override
    public String getPreferenceKey() {
        return "google_token";
    }

}
