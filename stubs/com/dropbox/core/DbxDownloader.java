// Stand-in for the Dropbox client's DbxDownloader (stubs/): copies one file of the stand-in folder
// to a stream.
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DbxDownloader<R> {
    private final File file;
    private final R result;

    public DbxDownloader(File file, R result) {
        this.file = file;
        this.result = result;
    }

    public R download(OutputStream out) throws DbxException, IOException {
        // Reads a local file, not the server's response body.
        Files.copy(file.toPath(), out);
        return result;
    }
}
