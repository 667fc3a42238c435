// Stand-in for Google Sign-In's account (stubs/): a local account known by its email.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public String getDisplayName() {
        // Here the email before '@', not the account's profile name as in the real class.
        return email.substring(0, email.indexOf('@'));
    }

    public String getEmail() {
        return email;
    }
}
