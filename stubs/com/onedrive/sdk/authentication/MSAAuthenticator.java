package com.onedrive.sdk.authentication;

/** Stand-in for the OneDrive SDK's MSAAuthenticator (stubs/): the app supplies its client id and scopes. */
public abstract class MSAAuthenticator {
    public abstract String getClientId();

    public abstract String[] getScopes();
}
