package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK's drive request builder (stubs/): the drive's root. */
public class DriveRequestBuilder {
    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(OneDriveClient.root());
    }
}
