// Stand-in for the Dropbox client's DbxRequestConfig (stubs/): holds the client identifier.
package com.dropbox.core;

public class DbxRequestConfig {
    final String clientIdentifier;

    public DbxRequestConfig(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }
}
