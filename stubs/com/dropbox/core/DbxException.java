// Stand-in for the Dropbox client's DbxException (stubs/): a failed call (missing path, bad token).
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
