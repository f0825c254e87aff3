// Stand-in for Google Maps UiSettings (no renderer, so the flags change nothing).
package com.google.android.gms.maps;

public final class UiSettings {
  public void setAllGesturesEnabled(boolean b) {}
  public void setMapToolbarEnabled(boolean b) {}
}
