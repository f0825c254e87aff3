// Stand-in for Google Maps GoogleMapOptions (no renderer, so the flags change nothing).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
  public GoogleMapOptions compassEnabled(boolean b) { return this; }
  public GoogleMapOptions mapToolbarEnabled(boolean b) { return this; }
  public GoogleMapOptions zoomControlsEnabled(boolean b) { return this; }
  public GoogleMapOptions rotateGesturesEnabled(boolean b) { return this; }
  public GoogleMapOptions scrollGesturesEnabled(boolean b) { return this; }
  public GoogleMapOptions tiltGesturesEnabled(boolean b) { return this; }
  public GoogleMapOptions zoomGesturesEnabled(boolean b) { return this; }
}
