// Stand-in for Google Sign-In's client (stubs/): the signed-in account is remembered in the file
// "account" under the stand-in folder "googlesignin", as the phone remembers it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** Succeeds with the remembered account; fails when none has signed in. */
    public Task<GoogleSignInAccount> silentSignIn() {
        try {
            // Success depends on a locally stored email, not on Play services as in the real
            // client.
            String email = new String(Files.readAllBytes(GoogleSignIn.accountFile().toPath()), StandardCharsets.UTF_8);
            return new Task<>(new GoogleSignInAccount(email), null);
        } catch (IOException e) {
            return new Task<>(null, new Exception("Sign-in required", e));
        }
    }

    /**
     * There is no sign-in screen here: the intent already holds the local account that the screen
     * would choose, and the screen's result is this intent.
     */
    public Intent getSignInIntent() {
        // Always names one fixed email, unlike the real intent, which opens Google's account
        // chooser.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(GoogleSignIn.EXTRA_EMAIL, "user@example.com");
    }

    public Task<Void> signOut() {
        GoogleSignIn.accountFile().delete();
        return new Task<>(null, null);
    }
}
