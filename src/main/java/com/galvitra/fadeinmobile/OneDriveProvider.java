/*
 * Connects the app's SourceProvider operations to a OneDrive drive through the OneDrive SDK.
 * Sign-in saves the account's access token with saveSavedPath, and a non-empty saved value makes
 * the constructor sign in again. The SDK reports results through callbacks, so each network method
 * starts a request and then blocks its calling thread on a local lock for up to 30 seconds, until
 * a callback calls notify. The client and account are static, so every instance shares one
 * signed-in session.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OneDriveProvider extends SourceProvider {

    /**
     * Being static, these are shared by all instances; isAuthenticated needs both to be non-null,
     * and both are set together in signIn and cleared together on failure or logout.
     */
    private static com.onedrive.sdk.extensions.OneDriveClient graphClient;
    private static com.onedrive.sdk.authentication.IAccountInfo account;
    private boolean uploaded;

    /**
     * Both authenticators are passed into the client config together. Each picks its client ID by
     * AppState's demo flag and passes it through DocumentUtil.rotate with 7.
     */
    private final com.onedrive.sdk.authentication.MSAAuthenticator authParams = new com.onedrive.sdk.authentication.MSAAuthenticator() {
        @Override
        public String getClientId() {
            if (AppState.getInstance().isDemo) {
                return DocumentUtil.rotate("0801b6a3-02d6-47ce-9752-3f7c81f37168", 7);
            }
            return DocumentUtil.rotate("7d9c181c-f9f2-46f3-9eae-58dde06df32c", 7);
        }
        @Override
        public String[] getScopes() {
            // "offline_access" asks the Microsoft identity service for a refresh token along with
            // read-write access to the drive.
            return new String[] { "onedrive.readwrite", "offline_access"};
        }
    };

    private final com.onedrive.sdk.authentication.ADALAuthenticator clientParams = new com.onedrive.sdk.authentication.ADALAuthenticator() {
        @Override
        public String getClientId() {
            if (AppState.getInstance().isDemo) {
                return DocumentUtil.rotate("0801b6a3-02d6-47ce-9752-3f7c81f37168", 7);
            }
            return DocumentUtil.rotate("7d9c181c-f9f2-46f3-9eae-58dde06df32c", 7);
        }
        @Override
        protected String getRedirectUrl() {
            return "https://localhost";
        }
    };

    /**
     * A saved value that is non-empty starts an interactive sign-in at once; a null or empty value
     * leaves the provider signed out until login is called.
     */
    OneDriveProvider(final Activity activity) {
        super(activity);
        if (loadSavedPath(activity) != null && !loadSavedPath(activity).isEmpty()) {
            signIn(activity);
        }
    }

    /**
     * Login runs asynchronously, so isAuthenticated stays false until the success callback sets
     * the client and the account.
     */
    private void signIn(final Activity activity) {
        com.onedrive.sdk.core.IClientConfig authProvider = com.onedrive.sdk.core.DefaultClientConfig.createWithAuthenticators(
                authParams, clientParams);
        new com.onedrive.sdk.extensions.OneDriveClient.Builder().fromConfig(authProvider).loginAndBuildClient(
                activity,
                new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.IOneDriveClient>() {
                    @Override
                    public void failure(com.onedrive.sdk.core.ClientException exception) {
                        graphClient = null;
                        account = null;
                        saveSavedPath(activity, "");
                        // isAssignableFrom is true when the activity's class is PickerActivity or
                        // a supertype of it. In that case the activity is closed after sign-in,
                        // whether it worked or not.
                        if (activity.getClass().isAssignableFrom(PickerActivity.class)) {
                            activity.finish();
                        }
                    }
                    @Override
                    public void success(com.onedrive.sdk.extensions.IOneDriveClient client) {
                        graphClient = (com.onedrive.sdk.extensions.OneDriveClient) client;
                        account = graphClient.getAuthenticator().getAccountInfo();
                        // The saved value becomes the access token on success and an empty string
                        // on failure, so the constructor only signs in again automatically after a
                        // successful login.
                        saveSavedPath(activity, account.getAccessToken());
                        if (activity.getClass().isAssignableFrom(PickerActivity.class)) {
                            activity.finish();
                        }
                    }
                });
    }

    @Override
    public String getPreferenceKey() {
        return "onedrive_token";
    }

    @Override
    public String getProviderName() {
        return "OneDrive";
    }

    /**
     * Authentication only means both static fields are set; no call is made to check that the
     * token is still valid.
     */
    @Override
    public boolean isAuthenticated() {
        return account != null && graphClient != null;
    }

    @Override
    public void login(final Activity activity) {
        if (isAuthenticated()) { return; }

        signIn(activity);
    }

    /**
     * Lists the children of remotePath. Every page is followed until there is none left, and the
     * list is returned after the last page, a failure, or 30 seconds, whichever comes first.
     */
    @Override
    protected ArrayList<DocumentItem> fetchEntries(String remotePath) {
        final ArrayList<DocumentItem> downloadingEntries = new ArrayList<>();

        if (!isAuthenticated()) {
            return downloadingEntries;
        }

        // A fresh lock per call keeps notifies from concurrent requests apart; the caller's wait
        // below ends at the first notify.
        final Object lock = new Object();
        com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.IItemCollectionPage> callback = new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.IItemCollectionPage>() {
            @Override
            public void success(com.onedrive.sdk.extensions.IItemCollectionPage c) {
                for (com.onedrive.sdk.extensions.Item i : c.getCurrentPage()) {
                    DocumentItem e = new DocumentItem();
                    com.onedrive.sdk.extensions.ItemReference ref = i.parentReference;
                    if (i.folder != null) {
                        // selected marks an entry as a folder, and notes holds the OneDrive item
                        // id.
                        e.selected = true;
                    }
                    if (e != null) {
                        e.name = i.name;
                        // For example, a parent path "/drive/root:/Scripts" loses its 12-character
                        // "/drive/root:" prefix, gains a trailing slash and the name, and becomes
                        // "/Scripts/Draft.fdx"; a parent path of just "/drive/root:" gives
                        // "/Draft.fdx".
                        e.previewName = DocumentUtil.urlDecode(ref.path);
                        if (e.previewName.startsWith("/drive/root:")) {
                            e.previewName = e.previewName.substring(12);
                        }
                        if (!e.previewName.endsWith("/")) {
                            e.previewName += "/";
                        }
                        e.previewName += e.name;
                        e.notes = i.id;
                        e.modifiedTime = i.lastModifiedDateTime.getTimeInMillis();
                        downloadingEntries.add(e);
                    }
                }
                // Keep requesting pages until there is no next page
                if (c.getNextPage() != null) {
                    ((com.onedrive.sdk.extensions.ItemCollectionRequestBuilder) c.getNextPage()).buildRequest().get(this);
                } else {
                    // notify is only called once the final page has been added, so the waiting
                    // caller sees every page unless the 30-second limit runs out first.
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }

            @Override
            public void failure(com.onedrive.sdk.core.ClientException exception) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        };
        // The root is addressed without a path. Any other path is passed to getItemWithPath().
        if (remotePath.equals("/")) {
            graphClient.getDrive().getRoot().getChildren().buildRequest().get(callback);
        } else {
            graphClient.getDrive().getRoot().getItemWithPath(remotePath).getChildren().buildRequest().get(callback);
        }
        // An interrupt is only printed, and the method goes on to return what has been collected
        // so far.
        synchronized (lock) {
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return downloadingEntries;
    }

    /**
     * Downloads the file at the drive path into the local file fileName; true only when the stream
     * opened and DocumentUtil.copyStreamToFile reported success.
     */
    @Override
    public boolean copyEntry(String path, String fileName) {
        boolean result = false;

        if (!isAuthenticated()) {
            return false;
        }

        InputStream is;
        try {
            is = graphClient.getDrive().getRoot().getItemWithPath(path).getContent().buildRequest().get();
            // If the copy throws, the stream is closed before the exception is thrown again; an
            // IOException ends up in the catch below and the result stays false.
            if (is != null) {
                try {
                    File outputFile = new File(fileName);
                    result = DocumentUtil.copyStreamToFile(is, outputFile);
                } catch (Throwable t) {
                    try {
                        is.close();
                    } catch (Throwable ignore) {
                    }
                    throw t;
                }
                is.close();
            }
        } catch (IOException e) {
            Logger.error("OneDriveProvider", "download(): IOException");
        }
        return result;
    }

    /**
     * Uploads the local file fileName to the drive path as one in-memory byte array, then waits up
     * to 30 seconds for the upload callback.
     */
    @Override
    public boolean moveEntry(String fileName, String path) {
        // uploaded is an instance field because the success callback sets it from another thread;
        // it is cleared first so a result from an earlier call is never returned.
        uploaded = false;

        if (!isAuthenticated()) {
            return false;
        }

        File uploadFile;
        int length;
        final Object lock = new Object();

        uploadFile = new File(fileName);
        // The file length is cast to int to size the buffer, so the whole file is held in memory
        // during the upload.
        length = (int) uploadFile.length();
        byte [] bytes = new byte[length];
        BufferedInputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(uploadFile));
            try {
                //noinspection ResultOfMethodCallIgnored
                in.read(bytes, 0, bytes.length);
                in.close();
                // put sends the whole array in one request; the progress callback is left empty.
                graphClient.getDrive().getRoot().getItemWithPath(path).getContent()
                        .buildRequest().put(bytes, new com.onedrive.sdk.concurrency.IProgressCallback<com.onedrive.sdk.extensions.Item>() {
                            @Override
                            public void failure(com.onedrive.sdk.core.ClientException exception) {
                                exception.printStackTrace();
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }

                            @Override
                            public void progress(long current, long max) {
                            }

                            @Override
                            public void success(com.onedrive.sdk.extensions.Item result) {
                                uploaded = true;
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        });
            } finally {
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
        } catch (FileNotFoundException e) {
            Logger.error("OneDriveProvider", "upload(): FileNotFoundException: " + fileName);
        } catch (IOException e) {
            Logger.error("OneDriveProvider", "upload(): IOException");
        }
        // The caller waits here however the upload ends, and the result is whatever the success
        // callback has set by then.
        synchronized (lock) {
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return uploaded;
    }

    /**
     * Returns the conflict flag from getMetadata, which is true only when a drive item was found
     * at path.
     */
    @Override
    public boolean createFolder(String path) {
        DocumentItem docEntry = getMetadata(path);
        return docEntry.conflict;
    }

    /**
     * Creates a folder named after the last part of filePath inside its parent folder and waits up
     * to 30 seconds for the reply. It always returns a new, empty DocumentItem, whatever the
     * outcome.
     */
    @Override
    public DocumentItem getEntry(String filePath) {
        DocumentItem docEntry = new DocumentItem();

        if (!isAuthenticated()) {
            return docEntry;
        }

        final Object lock = new Object();
        com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.Item> callback =
                new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.Item>() {
                    @Override
                    public void success(com.onedrive.sdk.extensions.Item o) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                    @Override
                    public void failure(com.onedrive.sdk.core.ClientException exception) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                };

        File file = new File(filePath);
        String filePathOnly = file.getParent();
        if (filePathOnly == null) {
            filePathOnly = "";
        }

        com.onedrive.sdk.extensions.Item folder = new com.onedrive.sdk.extensions.Item();
        folder.name = file.getName();
        folder.folder = new com.onedrive.sdk.extensions.Folder();

        // For example, "/Scripts/New" creates "New" under "/Scripts", while "/New" or "New"
        // (parent "/" or null) creates it at the drive root.
        if (filePathOnly.equals("/") || filePathOnly.isEmpty()) {
            graphClient.getDrive().getRoot().getChildren().buildRequest().create(folder, callback);
        } else {
            graphClient.getDrive().getRoot().getItemWithPath(filePathOnly).getChildren().buildRequest().create(folder, callback);
        }
        synchronized (lock) {
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return docEntry;
    }

    /**
     * Looks up one item by path and fills in the same fields that fetchEntries sets. On failure or
     * timeout it returns an entry with default values.
     */
    @Override
    public DocumentItem getMetadata(String path) {
        final DocumentItem entry = new DocumentItem();

        if (!isAuthenticated()) {
            return entry;
        }

        final Object lock = new Object();
        graphClient.getDrive().getRoot().getItemWithPath(path).buildRequest().get(new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.Item>() {
            @Override
            public void success(com.onedrive.sdk.extensions.Item item) {
                entry.name = item.name;
                entry.originName = "OneDrive";
                entry.previewName = DocumentUtil.urlDecode(item.parentReference.path);
                if (entry.previewName.startsWith("/drive/root:")) {
                    entry.previewName = entry.previewName.substring(12);
                }
                if (!entry.previewName.endsWith("/")) {
                    entry.previewName += "/";
                }
                entry.previewName += entry.name;
                entry.notes = item.id;
                entry.modifiedTime = item.lastModifiedDateTime.getTimeInMillis();
                // conflict is only set in the success path, so callers such as createFolder read
                // it as "the item exists".
                entry.conflict = true;
                if (item.folder != null) { // is folder
                    entry.selected = true;
                }

                synchronized (lock) {
                    lock.notify();
                }
            }
            @Override
            public void failure(com.onedrive.sdk.core.ClientException exception) {
                exception.printStackTrace();
                synchronized (lock) {
                    lock.notify();
                }
            }
        });
        synchronized (lock) {
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    /**
     * Signs out of the SDK, clears the shared client and account, and empties the saved value so
     * that later constructors do not sign in again automatically.
     */
    @Override
    public void logout(Activity activity) {
        if (!isAuthenticated()) {
            return;
        }

        graphClient.getAuthenticator().logout();

        graphClient = null;
        account = null;

        saveSavedPath(activity, "");
    }
}
