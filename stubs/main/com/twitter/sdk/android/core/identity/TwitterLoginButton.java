// Stand-in for com.twitter.sdk.android.core.identity.TwitterLoginButton (Twitter Kit).
// Twitter Kit (com.twitter.sdk.android:*) is not served by Maven Central or any registry here.
// The app only holds a field of this type, so this is a plain button with no login behind it.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.widget.Button;

public class TwitterLoginButton extends Button {

    public TwitterLoginButton(Context context) {
        super(context);
    }
}
