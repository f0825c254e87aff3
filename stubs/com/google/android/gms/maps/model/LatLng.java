// Stand-in for Google Maps LatLng (latitude clamped to [-90, 90], longitude wrapped to [-180, 180)).
package com.google.android.gms.maps.model;

public final class LatLng {
  public final double latitude, longitude;

  public LatLng(double lat, double lng) {
    latitude = Math.max(-90, Math.min(90, lat));
    longitude = -180 <= lng && lng < 180 ? lng : ((lng - 180) % 360 + 360) % 360 - 180;
  }
}
