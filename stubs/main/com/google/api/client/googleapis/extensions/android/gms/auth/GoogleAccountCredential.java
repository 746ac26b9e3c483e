// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
// (google-api-client-android). The real one gets its OAuth 2.0 token from the Google Play services
// app, which this machine does not have. This one makes a token from the account name, unless the
// account is in NEEDS_CONSENT; then it throws as the real one does when the user has not agreed yet.
// Only what the app calls is here.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleAccountCredential implements HttpRequestInitializer {

    /** Account names that have not agreed yet: getToken throws for them. Tests fill and empty it. */
    public static final Set<String> NEEDS_CONSENT = Collections.synchronizedSet(new HashSet<String>());

    private String accountName;

    private GoogleAccountCredential() {
    }

    /** The context and scopes are not used: no token service is asked. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    /**
     * "token-" followed by the account name. For an account in NEEDS_CONSENT it throws
     * UserRecoverableAuthException, whose intent carries the account name as "authAccount".
     */
    public String getToken() throws IOException, GoogleAuthException {
        if (NEEDS_CONSENT.contains(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
        }
        return "token-" + accountName;
    }

    /** Puts "Authorization: Bearer <token>" on the request. */
    @Override
    public void initialize(HttpRequest request) throws IOException {
        try {
            request.getHeaders().setAuthorization("Bearer " + getToken());
        } catch (UserRecoverableAuthException e) {
            throw new UserRecoverableAuthIOException(e);
        } catch (GoogleAuthException e) {
            throw new IOException(e);
        }
    }
}
