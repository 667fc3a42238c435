/*
 * Reads and writes a local file in place of the OneDrive service; put reports progress just once,
 * as complete, after the whole write.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Stand-in for the OneDrive SDK's item content request (stubs/): reads a file, or writes it whole (replacing). */
public class ItemStreamRequest {
    private final File file;

    ItemStreamRequest(File file) {
        this.file = file;
    }

    public InputStream get() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ClientException("itemNotFound: " + file.getName(), e);
        }
    }

    public void put(final byte[] content, final IProgressCallback<Item> callback) {
        OneDriveClient.later(() -> {
            try {
                Files.write(file.toPath(), content);
                callback.progress(content.length, content.length);
                callback.success(Item.of(file));
            } catch (IOException e) {
                callback.failure(new ClientException("upload failed: " + file.getName(), e));
            }
        });
    }
}
