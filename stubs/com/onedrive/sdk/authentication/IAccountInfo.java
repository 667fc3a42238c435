package com.onedrive.sdk.authentication;

/** Stand-in for the OneDrive SDK's IAccountInfo (stubs/): the signed-in account. */
public interface IAccountInfo {
    String getAccessToken();
}
