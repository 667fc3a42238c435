package com.onedrive.sdk.extensions;

import java.io.File;

/** Stand-in for the OneDrive SDK's item content request builder (stubs/). */
public class ItemStreamRequestBuilder {
    private final File file;

    ItemStreamRequestBuilder(File file) {
        this.file = file;
    }

    public ItemStreamRequest buildRequest() {
        return new ItemStreamRequest(file);
    }
}
