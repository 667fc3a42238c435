// Stand-in for the Drive v3 client's FileList (stubs/): one page of a listing.
package com.google.api.services.drive.model;

import java.util.List;

public final class FileList {
    /**
     * No nextPageToken here, unlike the real list.
     */
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
