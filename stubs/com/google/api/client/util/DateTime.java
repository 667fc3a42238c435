// Stand-in for the Google API client's DateTime (stubs/): milliseconds since the epoch.
package com.google.api.client.util;

public final class DateTime {
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
