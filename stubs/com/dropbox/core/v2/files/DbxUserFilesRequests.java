// Stand-in for the Dropbox client's files requests (stubs/): each works on the folder
// standin.StandInFolder.get("dropbox"), where a path "/a/b" is the file a/b ("" is the top).
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DbxUserFilesRequests {
    /**
     * Pages hold a fixed 25 entries here; the real server chooses its own page size.
     */
    static final int PAGE_SIZE = 25;
    private final String token;

    public DbxUserFilesRequests(String token) {
        this.token = token;
    }

    private File file(String path, boolean mustExist) throws DbxException {
        Auth.check(token);
        File f = new File(standin.StandInFolder.get("dropbox"), path);
        if (mustExist && !f.exists()) throw new DbxException("path/not_found: " + path);
        return f;
    }

    static Metadata metadata(File f) {
        String path = f.getAbsolutePath().substring(standin.StandInFolder.get("dropbox").getAbsolutePath().length());
        if (f.isDirectory()) return new FolderMetadata(f.getName(), path);
        // The rev is built from the size and modified time in hex, so two versions with equal size
        // and time share a rev, unlike the real server's unique revision id.
        String rev = Long.toHexString(f.length()) + Long.toHexString(f.lastModified());
        return new FileMetadata(f.getName(), path, rev, new Date(f.lastModified()));
    }

    public FolderMetadata createFolder(String path) throws DbxException {
        File f = file(path, false);
        if (f.exists() || !f.mkdirs()) throw new DbxException("path/conflict: " + path);
        return (FolderMetadata) metadata(f);
    }

    public Metadata delete(String path) throws DbxException {
        File f = file(path, true);
        Metadata m = metadata(f);
        deleteAll(f);
        return m;
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    public DbxDownloader<FileMetadata> download(String path) throws DbxException {
        File f = file(path, true);
        if (f.isDirectory()) throw new DbxException("path/not_file: " + path);
        return new DbxDownloader<>(f, (FileMetadata) metadata(f));
    }

    public Metadata getMetadata(String path) throws DbxException {
        return metadata(file(path, true));
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        return page(path, 0);
    }

    /** The cursor is the folder's path and the count of entries already sent, after a newline. */
    public ListFolderResult listFolderContinue(String cursor) throws DbxException {
        int split = cursor.lastIndexOf('\n');
        if (split < 0) throw new DbxException("reset: " + cursor);
        return page(cursor.substring(0, split), Integer.parseInt(cursor.substring(split + 1)));
    }

    /** Pages hold PAGE_SIZE entries at the most, in name order. */
    private ListFolderResult page(String path, int from) throws DbxException {
        File f = file(path, true);
        if (!f.isDirectory()) throw new DbxException("path/not_folder: " + path);
        File[] children = f.listFiles();
        Arrays.sort(children);
        int to = Math.min(children.length, from + PAGE_SIZE);
        List<Metadata> entries = new ArrayList<>();
        for (int i = from; i < to; i++) entries.add(metadata(children[i]));
        return new ListFolderResult(entries, path + "\n" + to, to < children.length);
    }

    public UploadBuilder uploadBuilder(String path) throws DbxException {
        return new UploadBuilder(file(path, false));
    }
}
