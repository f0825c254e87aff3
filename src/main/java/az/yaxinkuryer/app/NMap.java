/*
 * Drives a native Google map layered with the WebView. The map stays hidden and ignores touches,
 * and the page only tells it where to look and which on-screen box to frame. cam stores the
 * requested camera and box under a lock and posts move to the UI thread. move also runs when the
 * map becomes ready and each time the view is shown, so an earlier request is applied as soon as
 * that is possible. The hosting activity must forward its lifecycle calls through the onX methods.
 */
package az.yaxinkuryer.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Yerli Google Map örtüyü — WebView ilə birgə işləyir, yalnız göstəriləndə
 * görünür. Jestlər söndürülüb; bu sinif yalnız KAMERAnı (padding + moveCamera) idarə edir.
 */
final class NMap {

    private final MainActivity act;
    private final WebView wv;
    private MapView mv;
    private GoogleMap gm;
    /**
     * Current visibility and theme. styled and styledDark record which style was last applied, so
     * applyStyle can skip loading the same style again.
     */
    private boolean shown = false;
    private boolean dark  = false;
    private boolean styledDark = false, styled = false;
    /**
     * Once cam has run, pending stays true, so the latest request is applied again when the map
     * becomes ready and on every show.
     */
    private boolean pending = false;
    /**
     * Target position and zoom from the last cam call.
     */
    private double pLat, pLon, pZoom;
    /**
     * Box the page wants framed, in dp relative to the map view; move turns it into padding.
     */
    private int pX, pY, pW, pH;

    NMap(MainActivity act, WebView wv) { this.act = act; this.wv = wv; }

    /** Maps açarı yoxdursa və ya çox qısadırsa native xəritə dəstəklənmir. */
    static boolean supported(Context c) {
        try {
            String k = c.getString(R.string.maps_key);
            return k != null && k.length() > 20;
        } catch (Throwable t) { return false; }
    }

    /** Gizli, toxunulmaz MapView yaradır. */
    View create(Bundle saved) {
        mv = new MapView(act, new GoogleMapOptions()
                .compassEnabled(false).mapToolbarEnabled(false).zoomControlsEnabled(false)
                .rotateGesturesEnabled(false).scrollGesturesEnabled(false)
                .tiltGesturesEnabled(false).zoomGesturesEnabled(false));
        mv.setVisibility(View.GONE);
        mv.setClickable(false);
        mv.setFocusable(false);
        try { mv.onCreate(saved); } catch (Throwable ignored) {}
        // The callback runs later on the main thread. gm is set only then, so move and applyStyle
        // return early until it fires.
        mv.getMapAsync(g -> {
            gm = g;
            try {
                gm.getUiSettings().setAllGesturesEnabled(false);
                gm.getUiSettings().setMapToolbarEnabled(false);
                gm.setIndoorEnabled(false);
                gm.setBuildingsEnabled(true);
            } catch (Throwable ignored) {}
            applyStyle();
            if (pending) move();
        });
        return mv;
    }

    private void applyStyle() {
        if (gm == null) return;
        // Applies the style on the first call, and after that only when dark differs from the
        // style already set.
        if (styled && styledDark == dark) return;
        try {
            gm.setMapStyle(dark
                    ? MapStyleOptions.loadRawResourceStyle(act, R.raw.map_dark)
                    : null);   // light-da null → standart stil
            styled = true; styledDark = dark;
        } catch (Throwable ignored) {}
    }

    boolean shownNow() { return shown; }

    void show(boolean s, boolean d) {
        act.runOnUiThread(() -> {
            if (mv == null) return;
            dark = d; applyStyle();
            // The theme is updated even when the visibility does not change.
            if (s == shown) return;
            shown = s;
            mv.setVisibility(s ? View.VISIBLE : View.GONE);
            // xəritə görünəndə WebView fonu şəffaf, əks halda tünd
            wv.setBackgroundColor(s ? 0x00000000 : 0xFF0F1115);
            if (s) {
                // A map that has just been shown is started and resumed here, independent of the
                // forwarded activity lifecycle.
                try { mv.onStart(); mv.onResume(); } catch (Throwable ignored) {}
                if (pending) move();
            }
        });
    }

    /** WebView-dən dp koordinatları — padding+kamera yerli tərəfdə hesablanır. */
    synchronized void cam(double lat, double lon, double zoom, int x, int y, int w, int h) {
        pLat = lat; pLon = lon; pZoom = zoom; pX = x; pY = y; pW = w; pH = h;
        pending = true;
        act.runOnUiThread(this::move);
    }

    private synchronized void move() {
        // Does nothing until the map is ready and cam has supplied a target.
        if (gm == null || !pending || mv == null) return;
        try {
            float dens = act.getResources().getDisplayMetrics().density;
            int mw = mv.getWidth(), mh = mv.getHeight();
            // Padding turns the dp box into insets from each edge, so the camera centres inside
            // the box. For example, density 2, a 1080x1920 map and a box at x20 y100 of size
            // 500x800 give left 40, top 200, right 1080-1040=40 and bottom 1920-1800=120. Before
            // layout the sizes are zero, so the padding is left unchanged and only the camera
            // moves.
            if (mw > 0 && mh > 0 && pW > 0 && pH > 0) {
                int lp = Math.round(pX * dens);
                int tp = Math.round(pY * dens);
                int rp = Math.max(0, mw - Math.round((pX + pW) * dens));
                int bp = Math.max(0, mh - Math.round((pY + pH) * dens));
                gm.setPadding(Math.max(0, lp), Math.max(0, tp), rp, bp);
            }
            // Bearing and tilt are reset to 0 on every move.
            CameraPosition cp = new CameraPosition(new LatLng(pLat, pLon), (float) pZoom, 0f, 0f);
            gm.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        } catch (Throwable ignored) {}
    }

    // Yaşam dövrü — activity çağırışlarını MapView-a ötür.
    void onStart()   { try { if (mv != null) mv.onStart();  } catch (Throwable ignored) {} }
    void onResume()  { try { if (mv != null) mv.onResume(); } catch (Throwable ignored) {} }
    void onPause()   { try { if (mv != null) mv.onPause();  } catch (Throwable ignored) {} }
    void onStop()    { try { if (mv != null) mv.onStop();   } catch (Throwable ignored) {} }
    void onDestroy() { try { if (mv != null) mv.onDestroy(); } catch (Throwable ignored) {} }
    void onLowMemory() { try { if (mv != null) mv.onLowMemory(); } catch (Throwable ignored) {} }
    void onSave(Bundle out) { try { if (mv != null) mv.onSaveInstanceState(out); } catch (Throwable ignored) {} }
}
