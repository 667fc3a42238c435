// Stand-in for the Google API client's FileContent (stubs/): a local file to upload.
package com.google.api.client.http;

import java.io.File;

public final class FileContent {
    private final File file;

    public FileContent(String type, File file) {
        // The type is dropped, unlike the real class.
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
