package com.onedrive.sdk.authentication;

/** Stand-in for the OneDrive SDK's ADALAuthenticator (stubs/): the app supplies its client id and redirect URL. */
public abstract class ADALAuthenticator {
    public abstract String getClientId();

    protected abstract String getRedirectUrl();
}
