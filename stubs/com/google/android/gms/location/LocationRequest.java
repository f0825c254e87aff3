// Stand-in for Google Play location services LocationRequest: the interval and distance that LocationManager takes.
package com.google.android.gms.location;

public final class LocationRequest {
  long interval;
  float minDistance;

  private LocationRequest() {}

  public static final class Builder {
    private final LocationRequest r = new LocationRequest();
    public Builder(int priority, long intervalMillis) { r.interval = intervalMillis; }
    public Builder setMinUpdateIntervalMillis(long ms) { return this; }
    public Builder setMinUpdateDistanceMeters(float m) { r.minDistance = m; return this; }
    public Builder setWaitForAccurateLocation(boolean b) { return this; }
    public LocationRequest build() { return r; }
  }
}
