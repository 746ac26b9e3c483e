// Stand-in for com.twitter.sdk.android.core.models.User (Twitter Kit).
// Twitter Kit (com.twitter.sdk.android:*) is not served by Maven Central or any registry here.
// Only the fields the app reads are here.
package com.twitter.sdk.android.core.models;

public class User {

    public final long id;
    public final String name;
    public final String profileImageUrl;

    public User(long id, String name, String profileImageUrl) {
        this.id = id;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
    }
}
