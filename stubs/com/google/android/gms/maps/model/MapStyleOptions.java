// Stand-in for Google Maps MapStyleOptions (style JSON, from a string or a raw resource).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import java.io.*;

public final class MapStyleOptions {
  private final String json;

  public MapStyleOptions(String json) { this.json = json; }
  public String getJson() { return json; }
  // A missing resource throws Resources.NotFoundException, as the SDK does.
  public static MapStyleOptions loadRawResourceStyle(Context c, int resId) {
    try (InputStream in = c.getResources().openRawResource(resId)) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
      return new MapStyleOptions(b.toString("UTF-8"));
    } catch (IOException e) { throw new Resources.NotFoundException("Failed to read resource " + resId + ": " + e); }
  }
}
