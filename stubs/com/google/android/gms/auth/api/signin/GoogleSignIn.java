// Stand-in for Google Sign-In (stubs/): a client, and the account read from the sign-in result,
// which a successful sign-in remembers for silentSignIn.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInFolder;

public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "standin.googlesignin.EMAIL";

    private GoogleSignIn() {
    }

    static File accountFile() {
        return new File(StandInFolder.get("googlesignin"), "account");
    }

    /**
     * Activity and options are ignored, unlike the real client.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Fails for a cancelled sign-in (no result, or one without an account). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        // A plain Exception here; the real task fails with an ApiException.
        if (email == null) return new Task<>(null, new Exception("Sign-in cancelled"));
        try {
            Files.write(accountFile().toPath(), email.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new Task<>(null, e);
        }
        return new Task<>(new GoogleSignInAccount(email), null);
    }
}
