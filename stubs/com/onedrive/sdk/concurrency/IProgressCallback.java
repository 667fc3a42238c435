package com.onedrive.sdk.concurrency;

/** Stand-in for the OneDrive SDK's IProgressCallback (stubs/): a callback that also hears of progress. */
public interface IProgressCallback<T> extends ICallback<T> {
    void progress(long current, long max);
}
