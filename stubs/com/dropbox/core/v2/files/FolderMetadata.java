// Stand-in for the Dropbox client's FolderMetadata (stubs/).
package com.dropbox.core.v2.files;

public class FolderMetadata extends Metadata {
    /**
     * No folder id, unlike the real class.
     */
    public FolderMetadata(String name, String pathDisplay) {
        super(name, pathDisplay);
    }
}
