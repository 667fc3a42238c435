// Stand-in for the Dropbox client's UploadBuilder (stubs/): writes a stream into the stand-in
// folder. WriteMode.ADD refuses a file that is there already; OVERWRITE replaces it.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadBuilder {
    private final File file;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(File file) {
        this.file = file;
    }

    /**
     * Only the mode can be set; the real builder also takes autorename and a client-modified time.
     */
    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        if (file.isDirectory()) throw new DbxException("path/conflict/folder: " + file);
        if (mode == WriteMode.ADD && file.exists()) throw new DbxException("path/conflict/file: " + file);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return (FileMetadata) DbxUserFilesRequests.metadata(file);
    }
}
