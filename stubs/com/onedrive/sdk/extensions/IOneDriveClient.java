package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK's IOneDriveClient (stubs/): what sign-in hands back; see OneDriveClient. */
public interface IOneDriveClient {
}
