// Stand-in for Google Play services' LocationServices (not served anywhere reachable): the
// location API handle and the fused-location stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
