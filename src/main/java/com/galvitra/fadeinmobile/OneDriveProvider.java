package com.galvitra.fadeinmobile;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The client and account are static, so sign-in state is shared by every instance. Both must be
 * non-null to count as authenticated.
 */
public class OneDriveProvider extends SourceProvider {

    private static g5.w_2 graphClient;
    private static c5.l_2 account;
    private boolean uploaded;

    private final c5.o_2 authParams = new c5.o_2() {
        @Override
        public String i() {
            if (AppSettings.getInstance().isDemo) {
                // The demo and full builds use different values. Both pass through
                // DocumentUtil.rotate with shift 7.
                return DocumentUtil.rotate("0801b6a3-02d6-47ce-9752-3f7c81f37168", 7);
            }
            return DocumentUtil.rotate("7d9c181c-f9f2-46f3-9eae-58dde06df32c", 7);
        }
        @Override
        public String[] j() {
            // offline_access lets the session be refreshed without prompting the user again.
            return new String[] { "onedrive.readwrite", "offline_access"};
        }
    };

    private final c5.b_2 clientParams = new c5.b_2() {
        @Override
        public String g() {
            if (AppSettings.getInstance().isDemo) {
                return DocumentUtil.rotate("0801b6a3-02d6-47ce-9752-3f7c81f37168", 7);
            }
            return DocumentUtil.rotate("7d9c181c-f9f2-46f3-9eae-58dde06df32c", 7);
        }
        @Override
        protected String l() {
            // The OAuth redirect URI. It must match the one registered for the client id.
            return "https://localhost";
        }
    };

    OneDriveProvider(final Activity activity) {
        super(activity);
        // Signs in automatically only when an earlier success left a non-empty saved value.
        if (loadSavedPath(activity) != null && !loadSavedPath(activity).isEmpty()) {
            signIn(activity);
        }
    }

    private void signIn(final Activity activity) {
        f5.e_2 authProvider = f5.c_2.f(
                authParams, clientParams);
        new g5.w_2.a_2().e(authProvider).i(
                activity,
                new e5.c_2<g5.l_2>() {
                    @Override
                    public void b(f5.b_2 exception) {
                        // On failure, clears the shared state and the saved value so the next
                        // construction skips the automatic sign-in.
                        graphClient = null;
                        account = null;
                        saveSavedPath(activity, "");
                        // True only when the activity's class is PickerActivity or a supertype of
                        // it.
                        if (activity.getClass().isAssignableFrom(PickerActivity.class)) {
                            activity.finish();
                        }
                    }
                    @Override
                    public void c(g5.l_2 client) {
                        graphClient = (g5.w_2) client;
                        account = graphClient.b().e();
                        // Saving a non-empty value makes later instances sign in on construction.
                        saveSavedPath(activity, account.d());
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

    @Override
    public boolean isAuthenticated() {
        return account != null && graphClient != null;
    }

    @Override
    public void login(final Activity activity) {
        if (isAuthenticated()) { return; }

        signIn(activity);
    }

    @Override
    protected ArrayList<DocumentEntry> fetchEntries(String remotePath) {
        final ArrayList<DocumentEntry> downloadingEntries = new ArrayList<>();

        if (!isAuthenticated()) {
            return downloadingEntries;
        }

        final Object lock = new Object();
        e5.c_2<g5.e_2> callback = new e5.c_2<g5.e_2>() {
            @Override
            public void c(g5.e_2 c) {
                for (g5.o_2 i : c.c()) {
                    DocumentEntry e = null;
                    g5.b_2 ref = i.d;
                    if (i.e != null) {
                        e = new DocumentEntry();
                        e.selected = true;
                    }
                    if (e != null) {
                        e.name = i.c;
                        e.previewName = DocumentUtil.urlDecode(e.previewName);
                        // Strips the 12-character prefix, then adds "/" and the name. For example,
                        // "/drive/root:/Scripts" with name "Draft" becomes "/Scripts/Draft".
                        if (e.previewName.startsWith("/drive/root:")) {
                            e.previewName = e.previewName.substring(12);
                        }
                        if (!e.previewName.endsWith("/")) {
                            e.previewName += "/";
                        }
                        e.previewName += e.name;
                        e.notes = i.a;
                        e.modifiedTime = i.b.getTimeInMillis();
                        downloadingEntries.add(e);
                    }
                }
                // Keep requesting pages until there is no next page
                if (c.b() != null) {
                    ((g5.g_2) c.b()).a().b(this);
                } else {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }

            @Override
            public void b(f5.b_2 exception) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        };
        // The root is addressed without a path. Any other path is passed to c().
        if (remotePath.equals("/")) {
            graphClient.p().b().d().a().b(callback);
        } else {
            graphClient.p().b().c(remotePath).d().a().b(callback);
        }
        synchronized (lock) {
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return downloadingEntries;
    }

    @Override
    public boolean copyEntry(String path, String fileName) {
        boolean result = false;

        if (!isAuthenticated()) {
            return false;
        }

        InputStream is;
        // Copies the stream into fileName. On failure the stream is closed and the Throwable is
        // rethrown. An IOException gives false.
        try {
            is = graphClient.p().b().c(path).getContent().a().get();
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

    @Override
    public boolean moveEntry(String fileName, String path) {
        // Reset so that an earlier call's success cannot leak into this result. Only the success
        // callback sets it to true.
        uploaded = false;

        if (!isAuthenticated()) {
            return false;
        }

        File uploadFile;
        int length;
        final Object lock = new Object();

        uploadFile = new File(fileName);
        // The whole file is held in memory, and its length is cast to int.
        length = (int) uploadFile.length();
        byte [] bytes = new byte[length];
        BufferedInputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(uploadFile));
            try {
                //noinspection ResultOfMethodCallIgnored
                in.read(bytes, 0, bytes.length);
                in.close();
                graphClient.p().b().c(path).getContent()
                        .a().e(bytes, new e5.e_2<g5.o_2>() {
                            @Override
                            public void b(f5.b_2 exception) {
                                exception.printStackTrace();
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }

                            @Override
                            public void a(long current, long max) {
                            }

                            @Override
                            public void c(g5.o_2 result) {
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
        // Also reached on error paths. In that case no callback is pending, so this waits the full
        // 30 s and returns false.
        synchronized (lock) {
            try {
                lock.wait(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return uploaded;
    }

    @Override
    public boolean createFolder(String path) {
        DocumentEntry docEntry = getMetadata(path);
        // getMetadata sets conflict only on success, so this is true when the path's metadata was
        // fetched.
        return docEntry.conflict;
    }

    @Override
    public DocumentEntry getEntry(String filePath) {
        DocumentEntry docEntry = new DocumentEntry();

        if (!isAuthenticated()) {
            return docEntry;
        }

        final Object lock = new Object();
        e5.c_2<g5.o_2> callback =
                new e5.c_2<g5.o_2>() {
                    @Override
                    public void c(g5.o_2 o) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                    @Override
                    public void b(f5.b_2 exception) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                };

        File file = new File(filePath);
        String filePathOnly = file.getParent();
        // getParent() gives null for a bare name such as "Draft", which is treated as the root.
        if (filePathOnly == null) {
            filePathOnly = "";
        }

        g5.o_2 folder = new g5.o_2();
        folder.c = file.getName();
        folder.e = new g5.c_2();

        if (filePathOnly.equals("/") || filePathOnly.isEmpty()) {
            graphClient.p().b().d().a().a(folder, callback);
        } else {
            graphClient.p().b().c(filePathOnly).d().a().a(folder, callback);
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

    @Override
    public DocumentEntry getMetadata(String path) {
        // Filled only on success, with conflict set to true. On failure or timeout the entry keeps
        // its defaults.
        final DocumentEntry entry = new DocumentEntry();

        if (!isAuthenticated()) {
            return entry;
        }

        final Object lock = new Object();
        graphClient.p().b().c(path).a().b(new e5.c_2<g5.o_2>() {
            @Override
            public void c(g5.o_2 item) {
                entry.name = item.c;
                entry.originName = "OneDrive";
                if (entry.previewName.startsWith("/drive/root:")) {
                    entry.previewName = entry.previewName.substring(12);
                }
                if (!entry.previewName.endsWith("/")) {
                    entry.previewName += "/";
                }
                entry.previewName += entry.name;
                entry.notes = item.a;
                entry.modifiedTime = item.b.getTimeInMillis();
                entry.conflict = true;
                if (item.e != null) { // is folder
                    entry.selected = true;
                }

                synchronized (lock) {
                    lock.notify();
                }
            }
            @Override
            public void b(f5.b_2 exception) {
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

    @Override
    public void logout(Activity activity) {
        if (!isAuthenticated()) {
            return;
        }

        // Clearing the shared client and the saved value stops later instances from signing in
        // automatically.
        graphClient.b().a();

        graphClient = null;
        account = null;

        saveSavedPath(activity, "");
    }
}
