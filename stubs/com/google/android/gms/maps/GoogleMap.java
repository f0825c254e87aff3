// Stand-in for Google Maps GoogleMap (draws nothing): keeps style, padding and camera for read-back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.*;
import org.json.JSONArray;

public final class GoogleMap {
  private final UiSettings ui = new UiSettings();
  private MapStyleOptions style;
  private int[] padding = new int[4];
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);

  GoogleMap() {}
  public UiSettings getUiSettings() { return ui; }
  public boolean setIndoorEnabled(boolean b) { return true; }
  public void setBuildingsEnabled(boolean b) {}
  // false (old style kept) when the JSON is not a style array; null means the standard style.
  public boolean setMapStyle(MapStyleOptions s) {
    try { if (s != null) new JSONArray(s.getJson()); } catch (Exception e) { return false; }
    style = s;
    return true;
  }
  public MapStyleOptions getMapStyle() { return style; }
  public void setPadding(int left, int top, int right, int bottom) { padding = new int[] {left, top, right, bottom}; }
  public int[] getPadding() { return padding.clone(); }
  public void moveCamera(CameraUpdate u) { camera = u.position; }
  public CameraPosition getCameraPosition() { return camera; }
}
