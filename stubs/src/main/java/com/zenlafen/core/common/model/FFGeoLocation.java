// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.model;

import java.util.Map;

/**
 * A point on Earth. As a Map: {"latitude": number, "longitude": number} with an optional "clazz": "FFGeoLocation".
 */
public class FFGeoLocation {

    private static final String CLAZZ = "FFGeoLocation";

    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Double latitude;
    private final Double longitude;

    /** coords[0] is the latitude, coords[1] the longitude. */
    public FFGeoLocation(Double[] coords) {
        if (coords == null || coords.length < 2 || coords[0] == null || coords[1] == null) {
            throw new IllegalArgumentException("A geolocation needs a latitude and a longitude");
        }
        this.latitude = coords[0];
        this.longitude = coords[1];
    }

    /**
     * @throws IllegalArgumentException if the map is not a geolocation
     */
    public FFGeoLocation(Map map) {
        if (map == null) {
            throw new IllegalArgumentException("A geolocation may not be null");
        }
        for (Object key : map.keySet()) {
            if ("clazz".equals(key)) {
                if (!CLAZZ.equals(map.get(key))) {
                    throw new IllegalArgumentException("Not a geolocation: clazz is " + map.get(key));
                }
            } else if (!"latitude".equals(key) && !"longitude".equals(key)) {
                throw new IllegalArgumentException("Not a geolocation: unexpected key " + key);
            }
        }
        Object lat = map.get("latitude");
        Object lon = map.get("longitude");
        if (!(lat instanceof Number) || !(lon instanceof Number)) {
            throw new IllegalArgumentException("Not a geolocation: latitude and longitude must be numbers");
        }
        this.latitude = ((Number) lat).doubleValue();
        this.longitude = ((Number) lon).doubleValue();
    }

    /**
     * Great-circle distance in kilometres, or null if either point is null.
     */
    public static Double distance(FFGeoLocation a, FFGeoLocation b) {
        if (a == null || b == null) {
            return null;
        }
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
