package com.onedrive.sdk.extensions;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** Stand-in for the OneDrive SDK's Item (stubs/): a file or folder of the drive. */
public class Item {
    public String id;
    public String name;
    public Calendar lastModifiedDateTime;
    public ItemReference parentReference;
    public Folder folder;

    /** The item for a file under the drive's folder; its path from the root is its id. */
    static Item of(File file) {
        String root = OneDriveClient.root().getPath();
        Item item = new Item();
        // The id is the item's path below the drive folder, not an opaque id as on OneDrive.
        item.id = file.getPath().substring(root.length());
        item.name = file.getName();
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        item.folder = file.isDirectory() ? new Folder() : null;
        if (!item.id.isEmpty()) { // the root has no parent
            item.parentReference = new ItemReference();
            item.parentReference.path = "/drive/root:";
            for (String part : file.getParent().substring(root.length()).split("/")) {
                if (!part.isEmpty()) {
                    item.parentReference.path += "/" + URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20");
                }
            }
        }
        return item;
    }
}
