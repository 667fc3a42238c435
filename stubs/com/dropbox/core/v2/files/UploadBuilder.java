// Stand-in for the Dropbox client's UploadUploader (stubs/): writes a stream into the stand-in
// folder, replacing.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadUploader {
    private final File file;

    UploadUploader(File file) {
        this.file = file;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        if (file.isDirectory()) throw new DbxException("path/conflict/folder: " + file);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return (FileMetadata) DbxUserFilesRequests.metadata(file);
    }
}
