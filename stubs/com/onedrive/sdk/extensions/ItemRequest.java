/*
 * Answers with a local file's metadata, not the OneDrive service's.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;

/** Stand-in for the OneDrive SDK's item request (stubs/): the item's metadata. */
public class ItemRequest {
    private final File file;

    ItemRequest(File file) {
        this.file = file;
    }

    public void get(final ICallback<Item> callback) {
        OneDriveClient.later(() -> {
            if (file.exists()) {
                callback.success(Item.of(file));
            } else {
                callback.failure(new ClientException("itemNotFound: " + file.getName(), null));
            }
        });
    }
}
