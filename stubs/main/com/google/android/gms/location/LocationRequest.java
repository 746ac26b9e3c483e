// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location).
// The real client asks the Google Play services app, which this machine does not have, so the
// location classes here are stand-ins that hand on to android.location.LocationManager.
// Only what the app calls is here.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Minimum time between updates given to LocationManager; one hour, as the real default. */
    long interval = 60 * 60 * 1000L;

    /** LocationManager takes no priority: every enabled provider is asked. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager takes only one interval, the one given by setInterval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
