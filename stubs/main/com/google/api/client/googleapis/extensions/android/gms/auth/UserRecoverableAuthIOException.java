// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
// (google-api-client-android), which goes with the GoogleAccountCredential stand-in next to it:
// the real library gets its tokens from the Google Play services app, which this machine does not have.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    public UserRecoverableAuthIOException(UserRecoverableAuthException wrapped) {
        super(wrapped);
    }

    /** The intent that asks the user to agree. */
    public Intent getIntent() {
        return ((UserRecoverableAuthException) getCause()).getIntent();
    }
}
