package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK's ItemReference (stubs/): an item's parent, path "/drive/root:" plus its URL-encoded path. */
public class ItemReference {
    public String path;
}
