// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location).
// The real client asks the Google Play services app, which this machine does not have, so the
// location classes here are stand-ins that hand on to android.location.LocationManager.
// Only what the app calls is here.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
