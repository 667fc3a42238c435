// Stand-in for the Google API client's account credential (stubs/): it names the signed-in account.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

public class GoogleAccountCredential {
    private Account account;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        // Context and scopes are ignored, unlike the real factory.
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.account = account;
        return this;
    }
}
