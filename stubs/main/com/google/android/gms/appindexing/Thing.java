// Stand-in for com.google.android.gms.appindexing.Thing (play-services-appindexing).
// That library is not served by Maven Central or Google's Maven here, and App Indexing is a Google
// service this machine has no access to. Only what the app calls is here; it keeps nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {

    private Thing() {
    }

    public static final class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
