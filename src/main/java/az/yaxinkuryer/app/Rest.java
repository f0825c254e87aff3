/*
 * Sends a database write through HTTP using the web session's refresh token when no native user
 * exists. put first gets an ID token by exchanging the stored "wrt" value at the token endpoint,
 * then PUTs the JSON body to the database path on a new thread. The ID token is cached in static
 * fields keyed by the refresh token it came from, so repeated writes within 50 minutes skip the
 * exchange. http carries out both requests and turns any non-2xx reply into an exception, and put
 * swallows that exception.
 */
package az.yaxinkuryer.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/** Native Firebase SDK-da istifadəçi yoxdursa — veb sessiyanın tokeni ilə REST yazısı.
 *  Ünvanlar ayardan: "restDb" (baza, standart Fb.DB_URL) və "restTok" (token xidməti). */
final class Rest {
    static final String TOK = "https://securetoken.googleapis.com/v1/token";
    /**
     * The cached ID token, the refresh token it was minted from, and the time it was fetched.
     * Every background write thread shares these, and they are read and written only while holding
     * the Rest class lock.
     */
    private static String idTok, idRt; private static long idAt;

    private Rest() {}

    /** Native SDK işləyir: Firebase qurulub və istifadəçi daxil olub. */
    static boolean nativeOk(Context c) { return App.fbOk && Fb.uid() != null; }

    /** Native istifadəçinin uid-i, yoxdursa veb sessiyanınkı (wuid). */
    static String uid(Context c) {
        String u = Fb.uid();
        return u != null ? u : Fb.prefs(c).getString("wuid", null);
    }

    /** Arxa fonda: wrt → ID token, sonra PUT <baza>/<path>.json?auth=. Xəta olsa yazı itir (native yol kimi). */
    static void put(Context c, String path, Map<String, Object> v) {
        SharedPreferences p = Fb.prefs(c);
        String rt = p.getString("wrt", null);
        // With no stored web refresh token, nothing is sent and no thread is started.
        if (rt == null) return;
        // The API key and the JSON body are both built on the caller's thread, so the body is
        // fixed at the moment put is called.
        String key = c.getString(R.string.google_api_key), body = new JSONObject(v).toString();
        new Thread(() -> {
            try {
                // The cache is used only if it came from this same refresh token and is younger
                // than 50 × 60000 ms, which is 50 minutes. Switching to another web session, and
                // so another wrt, forces a new exchange.
                String t; synchronized (Rest.class) { t = rt.equals(idRt) && System.currentTimeMillis() - idAt < 50 * 60000L ? idTok : null; }
                if (t == null) {
                    // This is a form-encoded refresh_token grant with the API key in the query
                    // string, and the reply's id_token field becomes t. If the exchange fails, the
                    // code jumps to the catch and the write is dropped.
                    t = new JSONObject(http("POST", p.getString("restTok", TOK) + "?key=" + Uri.encode(key),
                        "application/x-www-form-urlencoded", "grant_type=refresh_token&refresh_token=" + Uri.encode(rt)))
                        .getString("id_token");
                    // Stores the new token together with its source refresh token and the fetch
                    // time, for later threads to reuse.
                    synchronized (Rest.class) { idTok = t; idRt = rt; idAt = System.currentTimeMillis(); }
                }
                http("PUT", p.getString("restDb", Fb.DB_URL) + "/" + path + ".json?auth=" + Uri.encode(t),
                    "application/json", body);
            } catch (Throwable ignored) {}
        }).start();
    }

    private static String http(String m, String u, String type, String body) throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(u).openConnection();
        try {
            cn.setConnectTimeout(10000); cn.setReadTimeout(10000);
            cn.setRequestMethod(m); cn.setDoOutput(true);
            cn.setRequestProperty("Content-Type", type);
            try (OutputStream os = cn.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            // Status / 100 must equal 2. For example, 503 / 100 = 5, so a 503 reply throws and the
            // caller's write is lost.
            if (cn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + cn.getResponseCode());
            InputStream in = cn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } finally { cn.disconnect(); }
    }
}
