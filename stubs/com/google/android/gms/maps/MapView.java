// Stand-in for the Google Maps MapView (no renderer here): an empty FrameLayout holding one GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.*;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
  private final GoogleMap map;

  public MapView(Context c, GoogleMapOptions o) { super(c); map = new GoogleMap(); }
  public void getMapAsync(OnMapReadyCallback cb) { new Handler(Looper.getMainLooper()).post(() -> cb.onMapReady(map)); }
  public void onCreate(Bundle saved) {}
  public void onStart() {}
  public void onResume() {}
  public void onPause() {}
  public void onStop() {}
  public void onDestroy() {}
  public void onLowMemory() {}
  public void onSaveInstanceState(Bundle out) {}
}
