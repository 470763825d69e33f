// Stand-in for the device's geocoder (android.location.Geocoder): looks places up by name and by position
// in the small list of places kept in stubs/device/data/places.json, around the backend seed's spots.
package device;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class FakeGeocoder {

    private static final File PLACES = new File("stubs/device/data/places.json");

    /** The places whose address holds every typed word, case-insensitive, at most max. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int max) throws IOException {
        // The places come from the local file, which is read again on every call, and matching is
        // by whole words only. A name with no letters or digits matches every place, up to max.
        List<Address> found = new ArrayList<Address>();
        List<String> typed = words(name);
        for (Address place : places()) {
            List<String> words = words(place.getAddressLine(0) + " " + place.getLocality() + " "
                    + place.getAdminArea() + " " + place.getCountryCode());
            if (found.size() < max && words.containsAll(typed))
                found.add(place);
        }
        return found;
    }

    /** The places nearest to the position, nearest first, at most max. */
    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int max) throws IOException {
        // Unlike Geocoder, which throws IllegalArgumentException for a latitude outside -90..90 or
        // a longitude outside -180..180, this stub accepts any position. It ranks places by flat
        // distance, with longitude differences scaled by cos(latitude).
        List<Address> places = places();
        places.sort(Comparator.comparingDouble(place -> Math.hypot(place.getLatitude() - latitude,
                (place.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude)))));
        return places.subList(0, Math.min(max, places.size()));
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static List<Address> places() throws IOException {
        List<Address> places = new ArrayList<Address>();
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(PLACES.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Address place = new Address(Locale.getDefault());
                place.setAddressLine(0, o.getString("addressLine"));
                place.setThoroughfare(o.getString("thoroughfare"));
                place.setFeatureName(o.getString("featureName"));
                place.setLocality(o.getString("locality"));
                place.setAdminArea(o.getString("adminArea"));
                place.setCountryCode(o.getString("countryCode"));
                place.setLatitude(o.getDouble("latitude"));
                place.setLongitude(o.getDouble("longitude"));
                places.add(place);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return places;
    }
}
