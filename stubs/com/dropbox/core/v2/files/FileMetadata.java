// Stand-in for the Dropbox client's FileMetadata (stubs/): adds the revision and the
// server-modified time.
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    private final String rev;
    private final Date serverModified;

    /**
     * Lacks the real class's id, size and content hash.
     */
    public FileMetadata(String name, String pathDisplay, String rev, Date serverModified) {
        super(name, pathDisplay);
        this.rev = rev;
        this.serverModified = serverModified;
    }

    public String getRev() {
        return rev;
    }

    public Date getServerModified() {
        return serverModified;
    }
}
