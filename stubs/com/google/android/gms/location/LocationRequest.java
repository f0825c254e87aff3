// Stand-in for Google Play location services LocationRequest.
package com.google.android.gms.location;

public final class LocationRequest {
  int priority;
  long interval, minInterval;
  float minDistance;
  boolean waitAccurate = true;

  private LocationRequest() {}
  public int getPriority() { return priority; }
  public long getIntervalMillis() { return interval; }
  public long getMinUpdateIntervalMillis() { return minInterval; }
  public float getMinUpdateDistanceMeters() { return minDistance; }
  public boolean isWaitForAccurateLocation() { return waitAccurate; }

  public static final class Builder {
    private final LocationRequest r = new LocationRequest();
    public Builder(int priority, long intervalMillis) { r.priority = priority; r.interval = r.minInterval = intervalMillis; }
    public Builder setMinUpdateIntervalMillis(long ms) { r.minInterval = ms; return this; }
    public Builder setMinUpdateDistanceMeters(float m) { r.minDistance = m; return this; }
    public Builder setWaitForAccurateLocation(boolean b) { r.waitAccurate = b; return this; }
    public LocationRequest build() { return r; }
  }
}
