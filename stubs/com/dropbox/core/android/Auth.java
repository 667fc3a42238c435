// Stand-in for the Dropbox Android sign-in (stubs/): starting it grants a local token at once (or
// keeps the one granted) in standin.StandInFolder.get("dropbox.auth"); getOAuth2Token returns it
// until it is revoked.
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class Auth {
    public static void startOAuth2Authentication(Context context, String appKey) {
        // No sign-in screen opens and the key is ignored; the real call starts Dropbox's sign-in
        // activity and the token arrives only afterwards.
        if (tokenFile().exists()) return;
        try {
            Files.write(tokenFile().toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getOAuth2Token() {
        try {
            return tokenFile().exists() ? new String(Files.readAllBytes(tokenFile().toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Stand-in only: the granted token's file. */
    public static File tokenFile() {
        return new File(standin.StandInFolder.get("dropbox.auth"), "token");
    }

    /** Stand-in only: throws unless token is the one granted. */
    public static void check(String token) throws DbxException {
        if (token == null || !token.equals(getOAuth2Token())) throw new DbxException("invalid_access_token");
    }
}
