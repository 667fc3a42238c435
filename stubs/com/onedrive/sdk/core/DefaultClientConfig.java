package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;

/** Stand-in for the OneDrive SDK's DefaultClientConfig (stubs/): the stand-in signs in a local account, so the authenticators only ride along. */
public abstract class DefaultClientConfig implements IClientConfig {
    public static IClientConfig createWithAuthenticators(MSAAuthenticator msa, ADALAuthenticator adal) {
        return new DefaultClientConfig() {
        };
    }
}
