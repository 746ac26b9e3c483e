// Stand-in for com.google.android.gms.appindexing.Action (play-services-appindexing).
// That library is not served by Maven Central or Google's Maven here, and App Indexing is a Google
// service this machine has no access to. Only what the app calls is here; it keeps nothing.
package com.google.android.gms.appindexing;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private Action() {
    }

    public static final class Builder {
        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
