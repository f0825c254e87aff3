// Stand-in for Google Maps GoogleMapOptions: the map's initial UiSettings.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
  final UiSettings ui = new UiSettings();

  public GoogleMapOptions compassEnabled(boolean b) { ui.compass = b; return this; }
  public GoogleMapOptions mapToolbarEnabled(boolean b) { ui.toolbar = b; return this; }
  public GoogleMapOptions zoomControlsEnabled(boolean b) { ui.zoomControls = b; return this; }
  public GoogleMapOptions rotateGesturesEnabled(boolean b) { ui.rotate = b; return this; }
  public GoogleMapOptions scrollGesturesEnabled(boolean b) { ui.scroll = b; return this; }
  public GoogleMapOptions tiltGesturesEnabled(boolean b) { ui.tilt = b; return this; }
  public GoogleMapOptions zoomGesturesEnabled(boolean b) { ui.zoom = b; return this; }
}
