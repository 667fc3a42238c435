package com.onedrive.sdk.core;

/** Stand-in for the OneDrive SDK's ClientException (stubs/): a failed request (missing path, ...). */
public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
