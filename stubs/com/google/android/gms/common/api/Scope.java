// Stand-in for Play services' Scope (stubs/): an OAuth scope named in the sign-in options.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * No getter here, unlike the real getScopeUri.
     */
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
