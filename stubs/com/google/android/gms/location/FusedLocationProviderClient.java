// Stand-in for the fused location client: GPS fixes from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.*;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class FusedLocationProviderClient {
  private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
  private final LocationManager lm;

  FusedLocationProviderClient(Context c) { lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE); }
  // These throw SecurityException without location permission, as the SDK does.
  public Task<Void> requestLocationUpdates(LocationRequest req, LocationCallback cb, Looper looper) {
    removeLocationUpdates(cb);
    LocationListener l = loc -> cb.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
    // Asks only the GPS provider and ignores the request's priority; the real fused client
    // combines several location sources.
    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, req.interval, req.minDistance, l, looper == null ? Looper.getMainLooper() : looper);
    synchronized (LISTENERS) { LISTENERS.put(cb, l); }
    return Tasks.forResult(null);
  }
  public Task<Void> removeLocationUpdates(LocationCallback cb) {
    LocationListener l;
    synchronized (LISTENERS) { l = LISTENERS.remove(cb); }
    if (l != null) lm.removeUpdates(l);
    return Tasks.forResult(null);
  }
  public Task<Location> getLastLocation() { return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)); }
}
