package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

/** Stand-in for the OneDrive SDK's ICallback (stubs/): the answer to a request, delivered later. */
public interface ICallback<T> {
    void success(T result);

    void failure(ClientException ex);
}
