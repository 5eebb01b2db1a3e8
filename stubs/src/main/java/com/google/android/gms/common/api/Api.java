// Stand-in for Google Play services' Api (not served anywhere reachable): names a service that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
