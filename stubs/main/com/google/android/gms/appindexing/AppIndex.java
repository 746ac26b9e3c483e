// Stand-in for com.google.android.gms.appindexing.AppIndex (play-services-appindexing).
// That library is not served by Maven Central or Google's Maven here, and App Indexing is a Google
// service this machine has no access to. Only what the app calls is here, and it does nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        /** Does nothing: there is no App Indexing service to tell. */
        public void end(GoogleApiClient client, Action action) {
        }
    }
}
