// Stand-in for com.google.android.gms.location.LocationResult (play-services-location).
// The real client asks the Google Play services app, which this machine does not have, so the
// location classes here are stand-ins that hand on to android.location.LocationManager.
// Only what the app calls is here, plus create, with which the client builds one.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /** The newest location, the last one in the list, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
