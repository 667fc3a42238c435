// Stand-in for the Dropbox client's auth requests (stubs/): revoking forgets the token granted by
// Auth.
package com.dropbox.core.v2.auth;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;

public class DbxUserAuthRequests {
    private final String token;

    public DbxUserAuthRequests(String token) {
        this.token = token;
    }

    public void tokenRevoke() throws DbxException {
        Auth.check(token);
        Auth.tokenFile().delete();
    }
}
