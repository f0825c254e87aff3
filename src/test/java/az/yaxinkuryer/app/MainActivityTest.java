/*
 * Drives MainActivity under Robolectric with two added shadows: Js records every script the
 * WebView evaluates, and Fcp turns a file-chooser result into a one-item Uri array. go sets up the
 * activity and pulls out the WebView, its YkApp JavaScript bridge and its WebViewClient. Tests can
 * then call bridge methods and page callbacks directly and inspect loaded URLs, started
 * activities, permission requests and notifications. The tests cover load failure and the switch
 * to the alternate host, link routing, the step-by-step permission chain, sign-in and push tokens,
 * notification taps, the native map, call audio, settings shortcuts, file saving and back
 * navigation.
 */
package az.yaxinkuryer.app;

import static android.Manifest.permission.*;
import static android.provider.Settings.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@Config(shadows = {MainActivityTest.Js.class, MainActivityTest.Fcp.class})
public class MainActivityTest extends Base {
    @Implements(WebView.class) public static class Js extends ShadowWebView {
        /**
         * Scripts are kept in call order, and super still runs so the stock shadow's last-script
         * tracking keeps working.
         */
        final List<String> l = new ArrayList<>();
        @Implementation protected void evaluateJavascript(String s, ValueCallback<String> cb) { l.add(s); super.evaluateJavascript(s, cb); }
    }

    @Implements(WebChromeClient.FileChooserParams.class) public static class Fcp {
        /**
         * Any result other than OK yields null, which is how a cancelled pick is reported.
         */
        @Implementation protected static Uri[] parseResult(int res, Intent d) { return res == Activity.RESULT_OK ? new Uri[]{d.getData()} : null; }
    }

    // ALT is the host the tests expect the activity to load after main-frame failures.
    static final String U = MainActivity.URL, ALT = "https://courier-alt.example/";
    ActivityController<MainActivity> ac; MainActivity a; WebView wv; MainActivity.Bridge b; WebViewClient cl;

    void go(Intent i) {
        ac = Robolectric.buildActivity(MainActivity.class, i).setup(); a = ac.get();
        // Start.find is used to get the WebView out of the activity's decor view.
        wv = Start.find(a.getWindow().getDecorView());
        b = (MainActivity.Bridge) shadowOf(wv).getJavascriptInterface("YkApp");
        cl = shadowOf(wv).getWebViewClient();
    }
    void go() { go(null); }
    Intent in(String k, String v) { return new Intent(c, MainActivity.class).putExtra(k, v); }
    // Joins every script recorded so far, so contains checks see the whole history and not just
    // the last call.
    String js() { return String.join("\n", ((Js) Shadow.extract(wv)).l); }
    String url() { return shadowOf(wv).getLastLoadedUrl(); }
    // Returns an empty string when no loadDataWithBaseURL has happened, so an error page can be
    // tested with contains.
    String page() { ShadowWebView.LoadDataWithBaseURL d = shadowOf(wv).getLastLoadDataWithBaseURL(); return d == null ? "" : d.data; }
    static void after(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    Intent next() { return shadowOf(a).getNextStartedActivity(); }
    String asked() { return shadowOf(a).getLastRequestedPermission().requestedPermissions[0]; }
    void answer(boolean ok, String... p) {
        // Result codes are 0 for granted and -1 for denied. Granted permissions are also set on
        // the application so later self-checks agree.
        int[] r = new int[p.length]; Arrays.fill(r, ok ? 0 : -1); if (ok) grant(p);
        // Replies to the permission request activity with RESULT_OK (-1), carrying the names and
        // results extras that the framework reads back.
        shadowOf(a).receiveResult(next(), -1, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, r)); idle();
    }
    static WebResourceRequest rq(String u, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(u); } public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; } public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return null; }
        };
    }
    // true means the WebView must not load the URL itself.
    boolean nav(String u) { return cl.shouldOverrideUrlLoading(wv, rq(u, true)); }

    @Test public void opensSite() {
        go();
        assertTrue(App.fbOk);
        assertEquals(U, url());
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" YaxinKuryerApp/1"));
        assertNotNull(b);
        assertNotNull(((View) wv.getParent()).getBackground());
        assertNotNull(nm.getNotificationChannel("offers_v1"));
        assertNotNull(nm.getNotificationChannel("loc_v1"));
    }

    @Test public void loadFailures() {
        go();
        // 8 s after the page finishes, a script is evaluated. Answering "0|boom" makes the
        // activity clear the cache and load U again.
        cl.onPageFinished(wv, U); after(8000);
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0|boom\"");
        assertTrue(shadowOf(wv).wasClearCacheCalled()); assertEquals(U, url());
        // A 503 on a subresource is ignored, while a 503 on the main frame switches to ALT.
        cl.onReceivedHttpError(wv, rq(U, false), new WebResourceResponse("text/html", "utf-8", 503, "x", null, null));
        assertEquals(U, url());
        cl.onReceivedHttpError(wv, rq(U, true), new WebResourceResponse("text/html", "utf-8", 503, "x", null, null));
        assertEquals(ALT, url());
        // 20 s later the activity is still on ALT with no error page. After another 20 s, a page
        // appears that mentions the 20-second wait, the "boom" detail and U.
        after(20000);
        assertEquals(ALT, url()); assertEquals("", page());
        after(20000);
        assertTrue(page().contains("20 saniy")); assertTrue(page().contains("boom")); assertTrue(page().contains(U));
    }

    @Test public void offline() {
        go();
        // A failure that is not in the main frame neither clears the cache nor changes the page.
        cl.onReceivedError(wv, rq(U, false), null);
        assertFalse(shadowOf(wv).wasClearCacheCalled());
        // Three main-frame failures switch to ALT, and a fourth shows the no-internet page.
        for (int i = 0; i < 3; i++) cl.onReceivedError(wv, rq(U, true), null);
        assertEquals(ALT, url()); assertEquals("", page());
        cl.onReceivedError(wv, rq(U, true), null);
        assertTrue(page().contains("İnternet yoxdur"));
    }

    @Test public void links() throws Exception {
        go();
        // The app's own hosts and their subdomains stay inside the WebView and start no activity.
        for (String h : new String[]{"courier-site.example", "www.courier-site.example", "courier-alt.example", "courier-mirror.example", "yk.firebaseapp.com"})
            assertFalse(h, nav("https://" + h + "/x"));
        assertNull(next());
        // Hosts that only contain an allowed name as a prefix or suffix are opened outside the app
        // with the same URL.
        for (String h : new String[]{"courier-site.example.evil.io", "evilcourier-site.example", "evilfirebaseapp.com", "firebaseapp.com.evil.io"}) {
            assertTrue(h, nav("https://" + h + "/x"));
            assertEquals("https://" + h + "/x", next().getDataString());
        }
        // Activity resolution is on, and only the "b" handler is registered for the fallback URL.
        // The intent: link's package cannot be resolved, so its decoded browser_fallback_url is
        // opened instead.
        shadowOf(c).checkActivities(true);
        Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo(); ri.activityInfo.packageName = ri.activityInfo.name = "b";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(fb, ri);
        assertTrue(nav("intent://scan/#Intent;scheme=zxing;package=no.app;S.browser_fallback_url=https%3A%2F%2Fx.example%2F;end"));
        assertEquals("https://x.example/", next().getDataString());
    }

    @Test public void permissionFlow() {
        // About 1.2 s after setup, the chain starts with the notifications permission, and each
        // answer moves it on after a short delay.
        go(); after(1200);
        assertEquals(POST_NOTIFICATIONS, asked());
        answer(true, POST_NOTIFICATIONS); after(400);
        assertTrue(js().contains("ykAppPerm({"));
        assertEquals(ACCESS_FINE_LOCATION, asked());
        answer(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION); after(400);
        assertEquals(RECORD_AUDIO, asked());
        // Denying the microphone leaves RECORD_AUDIO as the last request and starts nothing
        // further.
        answer(false, RECORD_AUDIO); after(400);
        assertEquals(RECORD_AUDIO, asked()); assertNull(next());
        // Passing true requests background location next, and granting it leads to the
        // battery-optimization screen.
        b.askPerms(true);
        assertEquals(ACCESS_BACKGROUND_LOCATION, asked());
        answer(true, ACCESS_BACKGROUND_LOCATION); after(400);
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
        // Exactly four permission reports reach the page across the whole chain.
        assertEquals(4, js().split("ykAppPerm\\(").length - 1);
    }

    @Test public void info() throws Exception {
        go();
        JSONObject o = new JSONObject(b.info());
        for (String k : "v play fb uid loc bgloc notif battery on brand overlay fsi pop".split(" ")) assertTrue(k, o.has(k));
        // Location reads false until the permission is granted, and on mirrors the "on"
        // preference.
        assertEquals(1, o.getInt("v")); assertTrue(o.getBoolean("fb")); assertFalse(o.getBoolean("loc"));
        grant(ACCESS_FINE_LOCATION); Fb.prefs(c).edit().putBoolean("on", true).apply();
        o = new JSONObject(b.info());
        assertTrue(o.getBoolean("loc")); assertTrue(o.getBoolean("on"));
    }

    @Test public void googleSignIn() {
        go();
        // With no device account, sign-in reports an error to the page.
        b.signIn(); idle();
        assertTrue(js().contains("ykAppAuth({\"error\""));
        // Once a Google account is present, sign-in returns an idToken, signs in natively and
        // stores a push entry for the new uid.
        shadowOf(AccountManager.get(c)).addAccount(new Account("kur@yk.az", "com.google"));
        b.signIn(); idle();
        assertTrue(js().contains("ykAppAuth({\"idToken\""));
        assertNotNull(Fb.uid());
        assertNotNull(db("sf/push/" + Fb.uid()));
    }

    @Test public void session() {
        go(); signIn("kur@yk.az");
        SharedPreferences p = Fb.prefs(c);
        // setAuth stores the web session's uid and refresh token as wuid and wrt, the values Rest
        // uses.
        b.setAuth("w1", "r1");
        assertEquals("w1", p.getString("wuid", null)); assertEquals("r1", p.getString("wrt", null));
        p.edit().putBoolean("on", true).apply();
        // signOut removes both values, turns "on" off and ends the native session.
        b.signOut();
        assertFalse(p.contains("wuid") || p.contains("wrt") || p.getBoolean("on", true));
        assertNull(Fb.uid());
    }

    @Test public void pushToken() {
        String u = signIn("kur@yk.az");
        go();
        // The push entry lives at sf/push/<uid>/<hash of token>. n is compared through string
        // concatenation, so either a number or the text 1 passes.
        String t = Fb.prefs(c).getString("tok", null), k = "sf/push/" + u + "/" + Fb.hashTok(t);
        Map<?, ?> m = (Map<?, ?>) db(k);
        assertEquals(t, m.get("t")); assertEquals("1", "" + m.get("n")); assertNotNull(m.get("ts"));
        Fb.ref("sf/push").setValue(null); idle();
        // getToken recreates the deleted entry and passes the token to the page only if
        // window.ykAppToken exists.
        b.getToken(); idle();
        assertNotNull(db(k));
        assertEquals("window.ykAppToken&&ykAppToken(\"" + t + "\")", shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test public void notificationTaps() {
        go(in("oid", "o1"));
        // The order id is held until the page finishes loading and is then delivered as
        // ykAppOpen("o1").
        assertFalse(js().contains("ykAppOpen"));
        cl.onPageFinished(wv, U);
        assertTrue(js().contains("ykAppOpen(\"o1\")"));
        // A url extra for a foreign host is ignored, while a same-host URL such as
        // admin.html?sup=k is loaded.
        ac.newIntent(in("url", "https://evil.example/admin.html"));
        assertEquals(U, url());
        ac.newIntent(in("url", U + "admin.html?sup=k"));
        assertEquals(U + "admin.html?sup=k", url());
        ac.newIntent(in("call", "c1"));
        assertTrue(js().contains("ykCallNative(\"c1\",\"show\")"));
        // Resuming clears active notifications and passes the "declined" list to the page.
        Notif.showOffer(c, "o2", "t", "x"); Fb.prefs(c).edit().putString("declined", "o3").apply();
        assertEquals(1, nm.getActiveNotifications().length);
        ac.pause().resume();
        assertEquals(0, nm.getActiveNotifications().length);
        assertTrue(js().contains("ykAppDeclined(\"o3\")"));
    }

    @Test public void coldCallAnswer() {
        go(in("call", "c1").putExtra("ans", true));
        // On a cold start, an answered call turns into query parameters on the first URL.
        assertEquals(U + "?call=c1&ans=1", url());
    }

    @Test public void nativeMap() throws Exception {
        go();
        assertTrue(b.nmap());
        // The MapView is the first child of the WebView's parent, so it sits behind the page.
        MapView mv = (MapView) ((ViewGroup) wv.getParent()).getChildAt(0);
        GoogleMap[] g = {null}; mv.getMapAsync(m -> g[0] = m); idle();
        // Showing the map makes the WebView background transparent (0) so the map shows through.
        // The style is the raw map_dark JSON.
        b.nmapShow(true, true); after(100);
        assertEquals(View.VISIBLE, mv.getVisibility()); assertEquals(0, shadowOf(wv).getBackgroundColor());
        assertEquals(new String(a.getResources().openRawResource(R.raw.map_dark).readAllBytes(), "UTF-8"), g[0].getMapStyle().getJson());
        b.nmapCam(40.4, 49.8, 15, 10, 20, 100, 200);
        assertEquals(40.4, g[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(15, g[0].getCameraPosition().zoom, 1e-6);
        // The last four arguments act as left, top, width and height, so the right and bottom
        // padding are width − (10 + 100) and height − (20 + 200).
        assertArrayEquals(new int[]{10, 20, mv.getWidth() - 110, mv.getHeight() - 220}, g[0].getPadding());
    }

    @Test public void callAudio() {
        go();
        AudioManager am = a.getSystemService(AudioManager.class);
        // Call mode switches audio to communication, enables the speaker and keeps the screen on,
        // and turning it off restores all three.
        b.callMode(true); b.callSpeaker(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode()); assertTrue(am.isSpeakerphoneOn());
        assertNotEquals(0, a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        b.callMode(false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode()); assertFalse(am.isSpeakerphoneOn());
        assertEquals(0, a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        Notif.showCall(c, "c1", "Ali"); assertEquals(1, nm.getActiveNotifications().length);
        // callCancel removes the call notification with the matching id.
        b.callCancel("c1");
        assertEquals(0, nm.getActiveNotifications().length);
        String[] got = {null};
        PermissionRequest r = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(U); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] s) { got[0] = s[0]; } public void deny() { got[0] = "deny"; }
        };
        WebChromeClient ch = shadowOf(wv).getWebChromeClient();
        // The first audio capture request asks for RECORD_AUDIO and is granted only after the user
        // allows it. Once the permission is held, a later request is granted at once.
        ch.onPermissionRequest(r);
        assertEquals(RECORD_AUDIO, asked()); assertNull(got[0]);
        answer(true, RECORD_AUDIO);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, got[0]);
        got[0] = null; ch.onPermissionRequest(r);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, got[0]);
    }

    // Checks the next started activity's action and that the intent names this app's package.
    void st(String act) { Intent i = next(); assertEquals(act, i.getAction()); assertTrue(i.toUri(0).contains(c.getPackageName())); }

    @Test public void settingsShortcuts() {
        go();
        b.battery(); st(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        b.appSettings(); st(ACTION_APPLICATION_DETAILS_SETTINGS);
        b.notifSettings(); st(ACTION_APP_NOTIFICATION_SETTINGS);
        b.overlay(); st(ACTION_MANAGE_OVERLAY_PERMISSION);
        b.fsi(); st(ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        // The channel settings intent names the offers_v1 channel.
        b.offerChannel(); assertTrue(shadowOf(a).peekNextStartedActivity().toUri(0).contains("offers_v1")); st(ACTION_CHANNEL_NOTIFICATION_SETTINGS);
    }

    @Test public void saveFile() throws Exception {
        go();
        // The slash in a/b.txt becomes an underscore in the Downloads file name. A chooser then
        // offers a content URI from the app's file provider with the data URL's MIME type.
        b.saveFile("a/b.txt", "data:text/plain;base64," + Base64.encodeToString("salam".getBytes(), 0));
        File f = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a_b.txt");
        assertEquals("salam", new String(Files.readAllBytes(f.toPath())));
        Intent ch = next();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent v = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", v.getData().getScheme()); assertEquals("az.yaxinkuryer.app.files", v.getData().getAuthority());
        assertEquals("text/plain", v.getType());
        // This payload is not written, and a failure toast is shown instead.
        b.saveFile("x", "data:text/plain;base64,A");
        assertEquals("Fayl yazılmadı", ShadowToast.getTextOfLatestToast());
    }

    @Test public void chooserAndGeo() {
        go();
        WebChromeClient ch = shadowOf(wv).getWebChromeClient();
        Uri[][] got = {null};
        ch.onShowFileChooser(wv, u -> got[0] = u, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; } public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; } public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; } public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The file chooser is started with request code 12, and its result goes back to the page's
        // callback.
        assertEquals(12, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertEquals("content://f/1", got[0][0].toString());
        boolean[] ok = {false};
        // The geolocation prompt waits for fine location, then allows. After that, a later prompt
        // is allowed at once.
        ch.onGeolocationPermissionsShowPrompt(U, (o, al, rt) -> ok[0] = al);
        assertEquals(ACCESS_FINE_LOCATION, asked()); assertFalse(ok[0]);
        answer(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertTrue(ok[0]);
        ok[0] = false; ch.onGeolocationPermissionsShowPrompt(U, (o, al, rt) -> ok[0] = al);
        assertTrue(ok[0]);
    }

    @Test public void onlineOrdersRing() {
        go(); ShadowApplication s = shadowOf(c);
        while (s.getNextStoppedService() != null) ;
        // Going online without location permission saves on=true but only asks for fine location
        // and starts no service.
        b.setOnline(true);
        assertTrue(Fb.prefs(c).getBoolean("on", false)); assertEquals(ACCESS_FINE_LOCATION, asked());
        assertNull(s.getNextStartedService());
        grant(ACCESS_FINE_LOCATION); b.setOnline(true);
        assertEquals(LocService.class.getName(), s.getNextStartedService().getComponent().getClassName());
        // setOrders stores the list and starts the service again so it picks up the new list.
        b.setOrders("a,h:b");
        assertEquals("a,h:b", Fb.prefs(c).getString("orders", "")); assertNotNull(s.getNextStartedService());
        b.setOnline(false);
        assertEquals(LocService.class.getName(), s.getNextStoppedService().getComponent().getClassName());
        // testRing shows an offer tagged "otest" within 5 s.
        b.testRing(); after(5000);
        assertEquals("otest", nm.getActiveNotifications()[0].getTag());
    }

    @Test public void back() {
        go();
        // Back goes back in the WebView while it has history, and otherwise moves the task to the
        // background.
        shadowOf(wv).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations()); assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(wv).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
