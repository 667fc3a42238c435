package com.onedrive.sdk.extensions;

import java.io.File;

/** Stand-in for the OneDrive SDK's ItemCollectionRequestBuilder (stubs/): a folder's children from one page on. */
public class ItemCollectionRequestBuilder {
    private final File folder;
    private final int skip;

    ItemCollectionRequestBuilder(File folder, int skip) {
        this.folder = folder;
        this.skip = skip;
    }

    public ItemCollectionRequest buildRequest() {
        return new ItemCollectionRequest(folder, skip);
    }
}
