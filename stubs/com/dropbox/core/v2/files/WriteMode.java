// Stand-in for the Dropbox client's WriteMode (stubs/): what an upload does with a file already there.
package com.dropbox.core.v2.files;

public enum WriteMode {
    /**
     * No update(rev) mode, unlike the real class.
     */
    ADD, OVERWRITE
}
