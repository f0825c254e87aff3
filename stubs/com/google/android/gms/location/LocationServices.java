// Stand-in for Google Play location services: the fused provider hands on to LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context c) { return new FusedLocationProviderClient(c); }
}
