// Stand-in for Google Play location services LocationResult.
package com.google.android.gms.location;

import android.location.Location;
import java.util.*;

public final class LocationResult {
  private final List<Location> locations;

  private LocationResult(List<Location> l) { locations = Collections.unmodifiableList(new ArrayList<>(l)); }
  public static LocationResult create(List<Location> locations) { return new LocationResult(locations); }
  public Location getLastLocation() { return locations.isEmpty() ? null : locations.get(locations.size() - 1); }
}
