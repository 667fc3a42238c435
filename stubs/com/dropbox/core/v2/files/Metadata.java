// Stand-in for the Dropbox client's Metadata (stubs/): an entry's name and its path as written.
package com.dropbox.core.v2.files;

public class Metadata {
    private final String name;
    private final String pathDisplay;

    /**
     * No lower-case path, unlike the real class.
     */
    public Metadata(String name, String pathDisplay) {
        this.name = name;
        this.pathDisplay = pathDisplay;
    }

    public String getName() {
        return name;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }
}
