// Stand-in for the Dropbox client's ListFolderResult (stubs/): one page holding every entry.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> entries;

    public ListFolderResult(List<Metadata> entries) {
        this.entries = entries;
    }

    public List<Metadata> getEntries() {
        return entries;
    }

    public boolean getHasMore() {
        return false;
    }
}
