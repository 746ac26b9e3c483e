/*
 * Stand-in for the phone's geocoding service, which a Geocoder asks for the addresses at a
 * position. Robolectric's own Geocoder answers a Geocoder with no address unless that very
 * instance is fed, and the app makes its Geocoder itself; this one gives every Geocoder the
 * addresses set here (none until set), at most as many as asked for.
 */
package jp.co.norvazo.cal.w770.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(Geocoder.class)
public class ShadowHostGeocoder {

    private static List<Address> addresses = new ArrayList<>();

    /** The addresses the service finds at any position from now on. */
    public static void answer(Address... found) {
        addresses = Arrays.asList(found);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
