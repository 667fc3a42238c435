/*
 * Lists a local folder, sorted by name, 200 entries per page, and makes subfolders in it, where
 * the SDK's request talks to the OneDrive service instead.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the OneDrive SDK's item collection request (stubs/): lists a folder a page at a time, or makes a folder in it. */
public class ItemCollectionRequest {
    private static final int PAGE = 200;
    private final File folder;
    private final int skip;

    ItemCollectionRequest(File folder, int skip) {
        this.folder = folder;
        this.skip = skip;
    }

    public void get(final ICallback<IItemCollectionPage> callback) {
        OneDriveClient.later(() -> {
            File[] files = folder.listFiles();
            if (files == null) {
                callback.failure(new ClientException("itemNotFound: " + folder.getName(), null));
                return;
            }
            Arrays.sort(files);
            final List<Item> page = new ArrayList<>();
            for (int i = skip; i < Math.min(files.length, skip + PAGE); i++) {
                page.add(Item.of(files[i]));
            }
            final ItemCollectionRequestBuilder next = skip + PAGE < files.length ? new ItemCollectionRequestBuilder(folder, skip + PAGE) : null;
            callback.success(new IItemCollectionPage() {
                @Override
                public List<Item> getCurrentPage() {
                    return page;
                }

                @Override
                public ItemCollectionRequestBuilder getNextPage() {
                    return next;
                }
            });
        });
    }

    public void create(final Item item, final ICallback<Item> callback) {
        OneDriveClient.later(() -> {
            File made = new File(folder, item.name);
            // Only a folder item can be made here, and a folder that already exists counts as
            // made.
            if (item.folder != null && (made.isDirectory() || made.mkdir())) {
                callback.success(Item.of(made));
            } else {
                callback.failure(new ClientException("cannot create: " + item.name, null));
            }
        });
    }
}
