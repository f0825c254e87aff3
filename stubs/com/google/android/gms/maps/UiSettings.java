// Stand-in for Google Maps UiSettings: keeps the flags so a run can read them back.
package com.google.android.gms.maps;

public final class UiSettings {
  boolean compass = true, toolbar = true, zoomControls = true, rotate = true, scroll = true, tilt = true, zoom = true;

  public void setAllGesturesEnabled(boolean b) { rotate = scroll = tilt = zoom = b; }
  public void setMapToolbarEnabled(boolean b) { toolbar = b; }
  public boolean isCompassEnabled() { return compass; }
  public boolean isMapToolbarEnabled() { return toolbar; }
  public boolean isZoomControlsEnabled() { return zoomControls; }
  public boolean isRotateGesturesEnabled() { return rotate; }
  public boolean isScrollGesturesEnabled() { return scroll; }
  public boolean isTiltGesturesEnabled() { return tilt; }
  public boolean isZoomGesturesEnabled() { return zoom; }
}
