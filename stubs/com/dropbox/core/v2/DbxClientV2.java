// Stand-in for the Dropbox client's DbxClientV2 (stubs/): the account is the folder
// standin.StandInFolder.get("dropbox").
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 {
    private final String token;

    public DbxClientV2(DbxRequestConfig config, String token) {
        // The config is ignored here; the real client sends its identifier.
        this.token = token;
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(token);
    }

    public DbxUserAuthRequests auth() {
        return new DbxUserAuthRequests(token);
    }
}
