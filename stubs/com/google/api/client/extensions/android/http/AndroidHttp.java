// Stand-in for the Google API client's AndroidHttp (stubs/): the stand-in Drive needs no transport.
package com.google.api.client.extensions.android.http;

public final class AndroidHttp {
    private AndroidHttp() {
    }

    public static Object newCompatibleTransport() {
        // A bare Object, not an HttpTransport.
        return new Object();
    }
}
