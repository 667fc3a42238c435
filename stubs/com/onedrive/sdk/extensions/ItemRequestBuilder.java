package com.onedrive.sdk.extensions;

import java.io.File;

/** Stand-in for the OneDrive SDK's item request builder (stubs/): one file or folder of the drive. */
public class ItemRequestBuilder {
    private final File file;

    ItemRequestBuilder(File file) {
        this.file = file;
    }

    public ItemRequestBuilder getItemWithPath(String path) {
        return new ItemRequestBuilder(new File(file, path));
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(file, 0);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(file);
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(file);
    }
}
