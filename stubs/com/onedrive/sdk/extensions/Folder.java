package com.onedrive.sdk.extensions;

/** Stand-in for the OneDrive SDK's Folder (stubs/): set on an Item that is a folder. */
public class Folder {
}
