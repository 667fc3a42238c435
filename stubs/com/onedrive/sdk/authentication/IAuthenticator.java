package com.onedrive.sdk.authentication;

/** Stand-in for the OneDrive SDK's IAuthenticator (stubs/): the client's sign-in. */
public interface IAuthenticator {
    IAccountInfo getAccountInfo();

    void logout();
}
