/*
 * Hosts a full-screen WebView that runs the courier web app. When NMap is supported, a native map
 * view sits beneath the WebView. The page and the device talk through a JavaScript bridge named
 * YkApp. Page loads are watched by a 20-second watchdog and by WebView error callbacks, and these
 * funnel into fail(). fail() retries once with a cleared cache, switches once to the alternate
 * host, and finally shows an inline error page. Native events such as notification intents,
 * permission answers, resume, push tokens and sign-in results reach the page through js(), which
 * targets the static inst. A stepped permission flow kept in pfStep is started after launch or by
 * the page, and each permission result moves it on.
 */
package az.yaxinkuryer.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * URL is the initial load target. It is also where the error pages' retry buttons go and the
     * base of the call-answer reload, whatever host base currently holds.
     */
    static final String URL = "https://courier-site.example/";
    static final String HOST2 = "courier-alt.example";
    /**
     * The origin currently being loaded. Only tryAlt changes it, to HOST2, and only onCreate sets
     * it back to URL, so once switched it stays on the alternate host for the life of this
     * activity.
     */
    private String base = URL;
    /**
     * Whether fail() has already used its one same-host retry. It is reset after a host switch or
     * an error page, so each stage gets a fresh retry.
     */
    private boolean retried = false;
    /**
     * Holds the last page-side error, either an error-level console message or the boot-check
     * error text. fail() appends it to the shown message when non-empty.
     */
    private String lastErr = "";
    /**
     * Runs the watchdog on the main thread, so the watchdog and every other delayed post here
     * touch views safely.
     */
    private final android.os.Handler wdH = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Posted by loadMain with a 20-second delay. It is removed by onPageFinished, fail(), the
     * offline page path and onDestroy, so it only fires when a load never finishes.
     */
    private final Runnable wd = () -> {
        if (!this.pageReady) fail("Sayt 20 saniyədə açılmadı (internet zəif və ya sayt cavab vermir)");
    };
    /**
     * loadMain sets this false and onPageFinished sets it true for real pages. It decides whether
     * call and order intents go straight to the page or wait.
     */
    private boolean pageReady = false;

    private WebView wv;
    private View splashRoot;
    static final String HOST = "courier-site.example";
    /**
     * Exact matches for the listed hosts, plus any host ending in .firebaseapp.com; null is
     * rejected. It decides which navigations stay inside the WebView and which "url" intent extras
     * are loaded.
     */
    static boolean okHost(String h){ return h!=null && (h.equals(HOST)||h.equals("www.courier-site.example")
        || h.equals(HOST2) || h.equals("courier-mirror.example") || h.endsWith(".firebaseapp.com")); }

    /**
     * Runs 1.5 s after a page finishes. It swaps the splash drawable for a solid dark colour. The
     * WebView, transparent since onCreate, gets the same colour unless the native map is showing,
     * in which case it stays transparent over the map. Clearing splashRoot makes later calls
     * no-ops.
     */
    private void splashDone(){
        if(splashRoot==null) return;
        splashRoot.setBackgroundColor(0xFF0F1115);
        if(wv!=null && (nmap==null || !nmap.shownNow())) wv.setBackgroundColor(0xFF0F1115);
        splashRoot = null;
    }
    NMap nmap;
    /**
     * A WebView geolocation prompt waiting for the runtime location answer, settled in
     * onRequestPermissionsResult.
     */
    private String geoOrigin; private GeolocationPermissions.Callback geoCb;
    /**
     * The pending file-chooser callback. onActivityResult answers it, or it is answered with null
     * when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * RQ_PERM is for ad-hoc location and background-location requests, RQ_FILE for the chooser,
     * RQ_FLOW for permNext steps, and RQ_MIC for microphone access asked for on behalf of the
     * page. Only RQ_FLOW results advance the flow.
     */
    static final int RQ_PERM = 11, RQ_FILE = 12, RQ_FLOW = 13, RQ_MIC = 14;
    /**
     * A web microphone request held until the RECORD_AUDIO result arrives.
     */
    private android.webkit.PermissionRequest micReq;

    /**
     * True between onResume and onPause. It is static and volatile, so it can be read without an
     * instance and from any thread.
     */
    static volatile boolean visible;
    /**
     * The most recently created activity, used by js(). onDestroy clears it only if it still
     * points here, so a newer instance is not lost when an older one is destroyed.
     */
    static volatile MainActivity inst;
    /**
     * Order id from a notification intent. It is held until the page is ready, then sent once by
     * deliverOid.
     */
    private String pendingOid;

    /**
     * Removing the old watchdog before posting keeps at most one pending. Resetting pageReady
     * makes intents that arrive mid-load wait for onPageFinished.
     */
    private void loadMain(String u){ pageReady=false; wdH.removeCallbacks(wd); wdH.postDelayed(wd, 20000); wv.loadUrl(u); }

    /**
     * Switches only from URL to HOST2, so it succeeds at most once. When it returns false, fail()
     * goes on to the error page.
     */
    private boolean tryAlt(){
        if(!base.equals(URL)) return false;
        base = "https://" + HOST2 + "/";
        loadMain(base);
        return true;
    }

    /**
     * Escalates in stages. On URL, the first failure clears the cache and reloads. The second
     * switches to HOST2 and resets retried. On HOST2, the next failure reloads once more, and the
     * one after shows the error page. Returns early if the WebView is gone.
     */
    private void fail(String msg){
        if(wv==null) return;
        // Stops a still-pending watchdog from reporting the same load again.
        wdH.removeCallbacks(wd);
        if(!retried){
            retried = true;
            try{ wv.clearCache(true); }catch(Throwable ig){}
            loadMain(base);
            return;
        }
        if(tryAlt()){ retried = false; return; }
        // The shown text is the message plus " · " and lastErr when present. Replacing < and '
        // keeps that text from opening tags inside the paragraph.
        String esc = (msg + (lastErr.isEmpty()?"":(" · "+lastErr))).replace("<","&lt;").replace("'","&#39;");
        String html = "<html><head><meta name=viewport content='width=device-width,initial-scale=1'></head><body "
            + "style='background:#0F1115;color:#eee;font-family:sans-serif;text-align:center;padding:22vh 24px 0'>"
            + "<div style='font-size:46px'>⚠️</div><h2>Sayt açılmadı</h2>"
            + "<p style='color:#9aa2aa;font-size:14px;word-break:break-word'>"+esc+"</p>"
            + "<p style='color:#9aa2aa;font-size:12px'>Bu ekranın şəklini operatora göndərin.</p>"
            + "<button onclick=\"location.href='"+URL+"'\" "
            + "style='margin-top:18px;background:#ff6a13;color:#fff;border:0;border-radius:12px;"
            + "padding:14px 28px;font-size:16px'>Yenidən cəhd et</button></body></html>";
        // Lets a later load, such as one started from the retry button, get its own retry.
        retried=false;
        // Loaded as inline data; onPageFinished skips data: and about: URLs, so this page never
        // marks the site ready or schedules a boot check.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }


    /**
     * True only when the runtime permission p is currently granted.
     */
    private boolean pfGranted(String p){
        return ContextCompat.checkSelfPermission(this,p)==PackageManager.PERMISSION_GRANTED; }
    /**
     * pfStep is -1 before the flow starts, then steps through 0, 1, 2, 5 and 3 in that order, and
     * is 99 when done. pfKur latches once the page asks for courier extras. pfKurDone records that
     * the courier step has been reached.
     */
    private int pfStep=-1; private boolean pfKur=false, pfKurDone=false;

    // Startup permission flow: notifications, location, microphone, then (for couriers) background
    // location and battery optimisation; each answer continues the flow via RQ_FLOW.
    void permNext(){
        // Each step moves pfStep forward before possibly requesting, then returns. The RQ_FLOW
        // result reposts permNext, which resumes at the next step. Already-granted steps fall
        // through within the same call. For example, with notifications granted and location
        // missing, one call moves pfStep from 0 to 1 to 2, requests location and returns; after
        // the answer it resumes at step 2.
        try{
            if(pfStep==0){ pfStep=1;
                if(android.os.Build.VERSION.SDK_INT>=33 && !pfGranted(Manifest.permission.POST_NOTIFICATIONS)){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},RQ_FLOW); return; } }
            if(pfStep==1){ pfStep=2; if(!hasLoc()){
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},RQ_FLOW); return; } }
            if(pfStep==2){ pfStep=5; if(!pfGranted(Manifest.permission.RECORD_AUDIO)){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},RQ_FLOW); return; } }
            // Runs only for couriers. It marks pfKurDone even when nothing needs asking.
            // Background location is requested only on API 29+, after fine location is held, and
            // only if it is still missing.
            if(pfStep==5){ pfStep=3; if(pfKur){ pfKurDone=true; if(android.os.Build.VERSION.SDK_INT>=29 && hasLoc()
                    && !pfGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},RQ_FLOW); return; } } }
            // Battery optimisation is a settings screen, not a runtime permission, so no result
            // comes back and the flow ends at 99 here.
            if(pfStep==3){ pfStep=99;
                android.os.PowerManager pm=(android.os.PowerManager)getSystemService(POWER_SERVICE);
                if(pfKur && pm!=null && !pm.isIgnoringBatteryOptimizations(getPackageName())){
                    try{ startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:"+getPackageName()))); }catch(Throwable e){ } }
            }
        }catch(Throwable e){ pfStep=99; }
    }
    /**
     * Static so any code can push JavaScript to the page. It does nothing without a live activity
     * and WebView. It hops to the UI thread because bridge and listener callbacks can arrive
     * elsewhere. The result is ignored and errors are swallowed.
     */
    static void js(final String code){
        final MainActivity a=inst; if(a==null||a.wv==null) return;
        a.runOnUiThread(() -> { try{ a.wv.evaluateJavascript(code,null);}catch(Throwable t){} });
    }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        inst=this;
        LocService.apply(this);
        wv=new WebView(this);
        wv.setBackgroundColor(0x00000000);
        FrameLayout root=new FrameLayout(this);
        root.setBackgroundResource(R.drawable.splash_bg); splashRoot=root;
        // The map is added only when supported and when creation succeeds; otherwise nmap stays
        // null and the bridge's nmap() reports false. It is added before the WebView, so it lies
        // underneath it.
        if(NMap.supported(this)){ try{
            nmap=new NMap(this,wv); root.addView(nmap.create(b),new FrameLayout.LayoutParams(-1,-1)); }
            catch(Throwable t){ nmap=null; }}
        root.addView(wv,new FrameLayout.LayoutParams(-1,-1)); setContentView(root);
        WebSettings s=wv.getSettings();
        s.setSupportZoom(false);s.setBuiltInZoomControls(false);s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends the app tag and version code so the page can tell it runs inside this app.
        s.setUserAgentString(s.getUserAgentString()+" YaxinKuryerApp/"+BuildConfigLite.versionCode(this));
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv,true);
        // Exposes Bridge to the page as window.YkApp.
        wv.addJavascriptInterface(new Bridge(),"YkApp");
        wv.setWebViewClient(new Client()); wv.setWebChromeClient(new Chrome());
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){
            // With no WebView history left, the task goes to the background instead of finishing,
            // so the page stays loaded.
            @Override public void handleOnBackPressed(){ if(wv.canGoBack()) wv.goBack(); else moveTaskToBack(true); }});
        // Called after loadMain, so pageReady is false and any order id from the launch intent
        // waits for onPageFinished.
        base=URL; loadMain(URL);
        handleIntent(getIntent());
        // Starts the permission flow 1.2 s after launch unless the page already started it through
        // askPerms.
        wdH.postDelayed(() -> { if(pfStep<0){ pfStep=0; permNext(); } }, 1200);
        refreshToken();
    }

    @Override protected void onSaveInstanceState(Bundle o){ super.onSaveInstanceState(o);
        if(wv!=null) wv.saveState(o);
        if(nmap!=null) nmap.onSave(o);}

    /**
     * setIntent makes getIntent return this newest intent.
     */
    @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); setIntent(i); handleIntent(i); }

    /**
     * The "url" extra is loaded only if its host passes okHost, and is then removed so it is not
     * reused. A "call" extra takes priority, and handling returns before any "oid". The
     * lock-screen flags are switched on only when the intent carries an oid or a call, and off
     * otherwise.
     */
    private void handleIntent(Intent i){
        String wake = i==null?null:i.getStringExtra("url");
        if(wake!=null && wv!=null && okHost(Uri.parse(wake).getHost())){
            wv.loadUrl(wake); i.removeExtra("url");}
        String oid = i==null?null:i.getStringExtra("oid");
        String call= i==null?null:i.getStringExtra("call");
        if(android.os.Build.VERSION.SDK_INT>=27){ setShowWhenLocked(oid!=null||call!=null); setTurnScreenOn(oid!=null||call!=null); }
        if(call!=null){
            boolean ans = i.getBooleanExtra("ans",false); i.removeExtra("call");
            Notif.cancelCall(this,call);
            // Once the page is ready, the call goes to the page as "ans" or "show". Before that,
            // only an answered call is acted on, by reloading with query parameters; for call
            // "abc" with ans true that is URL?call=abc&ans=1.
            if(pageReady) js("window.ykCallNative&&ykCallNative("+org.json.JSONObject.quote(call)+","+org.json.JSONObject.quote(ans?"ans":"show")+")");
            else if(ans && wv!=null) loadMain(URL+"?call="+Uri.encode(call)+"&ans=1");
            return;
        }
        if(oid==null) return;
        Notif.cancel(this,oid);
        // When the page is not ready yet, onPageFinished delivers the id later.
        pendingOid=oid; if(pageReady) deliverOid();
    }

    /**
     * Clears pendingOid after sending, so each id reaches the page once even though two paths call
     * this.
     */
    private void deliverOid(){
        if(pendingOid==null) return;
        js("window.ykAppOpen&&ykAppOpen("+org.json.JSONObject.quote(pendingOid)+")");
        pendingOid=null;
    }

    @Override protected void onResume(){ super.onResume();
        if(nmap!=null) nmap.onResume();
        visible=true; Notif.cancel(this,null);
        // A "declined" value stored in preferences is handed to the page once, then cleared.
        String dc=Fb.prefs(this).getString("declined","");
        if(!dc.isEmpty()){ js("window.ykAppDeclined&&ykAppDeclined("+org.json.JSONObject.quote(dc)+")");
            Fb.prefs(this).edit().putString("declined","").apply(); }
        js("window.ykAppResume&&ykAppResume()");
    }
    @Override protected void onPause(){ visible=false; if(nmap!=null) nmap.onPause(); super.onPause(); }
    /**
     * Dropping every pending post stops the watchdog, splash, boot check and permission steps from
     * running against a destroyed WebView.
     */
    @Override protected void onDestroy(){ if(inst==this) inst=null; wdH.removeCallbacksAndMessages(null); if(wv!=null) wv.destroy();
        if(nmap!=null) nmap.onDestroy(); super.onDestroy(); }
    @Override protected void onStart(){ super.onStart(); if(nmap!=null) nmap.onStart(); }
    @Override protected void onStop(){ if(nmap!=null) nmap.onStop(); super.onStop(); }
    @Override public void onLowMemory(){ super.onLowMemory(); if(nmap!=null) nmap.onLowMemory(); }

    /**
     * intent: URIs are narrowed before launch: BROWSABLE category added, explicit component and
     * selector removed, and URI-grant flags stripped. If no activity handles it,
     * browser_fallback_url is opened when present. It returns true once the intent path is taken,
     * and false on any exception, including a malformed URI. Other URIs are opened with
     * ACTION_VIEW in a new task.
     */
    private boolean openExternal(String u){
        try{
            if(u.startsWith("intent:")){
                Intent it = Intent.parseUri(u, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                it.setFlags(it.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                try{ startActivity(it); }
                catch(ActivityNotFoundException e){
                    String fb = it.getStringExtra("browser_fallback_url");
                    if(fb!=null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
                }
                return true;
            }
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it);
            return true;
        }catch(Throwable t){ return false; }
    }

    @Override protected void onActivityResult(int req,int res,Intent d){
        super.onActivityResult(req,res,d);
        // parseResult turns the chooser result into a Uri array, or null when cancelled. The
        // callback is cleared so it is answered only once.
        if(req==RQ_FILE && fileCb!=null){ fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res,d)); fileCb=null; }
    }

    boolean hasLoc(){ return ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED; }
    /**
     * Uses RQ_PERM, so the answer is reported to the page but does not advance the permission
     * flow.
     */
    void askLoc(){
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), RQ_PERM);
    }

    /**
     * Runs for every request code. It settles a pending geolocation prompt with the current
     * fine-location state, reapplies LocService when granted and sends info() to the page. Then it
     * resumes the flow for RQ_FLOW and settles a held web microphone request for RQ_MIC.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res){
        super.onRequestPermissionsResult(code,perms,res);
        boolean g = hasLoc();
        // retain is false, so the WebView asks again on later prompts.
        if(geoCb!=null){ geoCb.invoke(geoOrigin, g, false); geoCb=null; }
        if(g){ LocService.apply(this); }
        js("window.ykAppPerm&&ykAppPerm("+info()+")");
        if(code==RQ_FLOW) wdH.postDelayed(this::permNext, 400);
        if(code==RQ_MIC && micReq!=null){ try{ if(pfGranted(Manifest.permission.RECORD_AUDIO)) micReq.grant(new String[]{android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else micReq.deny(); }catch(Throwable t){} micReq=null; }
    }

    void refreshToken(){
        // Skipped when App.fbOk is false. Only success is handled, so a failed token fetch is
        // ignored.
        if(!App.fbOk) return;
        try{ FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> {
            Fb.saveToken(this,t);
            js("window.ykAppToken&&ykAppToken("+org.json.JSONObject.quote(t)+")");
        }); }catch(Throwable ignore){}
    }

    void googleSignIn(){
        // Looks up the client id resource by name; 0 means it is missing, which is reported as
        // no_config.
        int rid = getResources().getIdentifier("default_web_client_id","string",getPackageName());
        if(rid==0 || !App.fbOk){ authResult(null,"no_config"); return; }
        GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption.Builder(getString(rid)).build();
        GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(opt).build();
        // Credential Manager results are delivered on the main executor, so the callbacks can
        // touch the activity directly.
        CredentialManager.create(this).getCredentialAsync(this, req, new CancellationSignal(),
            ContextCompat.getMainExecutor(this), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>(){
                @Override public void onResult(GetCredentialResponse r){
                    Credential c = r.getCredential();
                    // Only a custom credential of the Google ID-token type is accepted; anything
                    // else is reported as bad_type.
                    if(c instanceof CustomCredential
                       && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())){
                        String idToken;
                        try{ idToken = GoogleIdTokenCredential.createFrom(((CustomCredential)c).getData()).getIdToken(); }
                        catch(Throwable e){ authResult(null,"parse"); return; }
                        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken,null))
                            .addOnCompleteListener(t -> {
                                // The page receives the ID token even when Firebase sign-in fails,
                                // with error native_fb. Token refresh and LocService run after
                                // either outcome.
                                authResult(idToken, t.isSuccessful()?null:"native_fb");
                                refreshToken(); LocService.apply(MainActivity.this); });
                        return;
                    }
                    authResult(null,"bad_type");
                }
                @Override public void onError(GetCredentialException e){
                    // Cancellation becomes "cancel". Other errors become the exception's simple
                    // class name and message.
                    authResult(null, e instanceof GetCredentialCancellationException ? "cancel"
                            : e.getClass().getSimpleName()+": "+e.getMessage());
                }
            });
    }

    /**
     * Builds a JSON object with idToken and/or error and passes it to the page's ykAppAuth.
     */
    void authResult(String idToken, String err){
        try{
            org.json.JSONObject o = new org.json.JSONObject();
            if(idToken!=null) o.put("idToken",idToken);
            if(err!=null) o.put("error",err);
            js("window.ykAppAuth&&ykAppAuth("+o+")");
        }catch(Throwable t){}
    }

    /**
     * Returns a JSON snapshot of app and permission state, or "{}" if anything throws. bgloc,
     * notif and fsi report true on API levels below 29, 33 and 34, where those permissions do not
     * exist. pop is true when the API is below 26, the offer channel is missing, or its importance
     * is HIGH or above.
     */
    String info(){
        try{
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("v", BuildConfigLite.versionCode(this));
            String installer=null; try{ installer=android.os.Build.VERSION.SDK_INT>=30
                ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                : getPackageManager().getInstallerPackageName(getPackageName()); }catch(Throwable ig){}
            // True only when the recorded installer package is the Play Store's.
            o.put("play","com.android.vending".equals(installer));
            o.put("fb", App.fbOk);
            // JSONObject.NULL keeps the "uid" key present as null; put with a plain null would
            // drop the key.
            o.put("uid", Fb.uid()==null ? org.json.JSONObject.NULL : Fb.uid());
            o.put("loc", hasLoc());
            o.put("bgloc", android.os.Build.VERSION.SDK_INT<29
                || ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED);
            o.put("notif", android.os.Build.VERSION.SDK_INT<33
                || ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED);
            android.os.PowerManager pm=(android.os.PowerManager)getSystemService(POWER_SERVICE);
            o.put("battery", pm!=null && pm.isIgnoringBatteryOptimizations(getPackageName()));
            o.put("on", Fb.prefs(this).getBoolean("on",false));
            o.put("brand", android.os.Build.MANUFACTURER);
            o.put("overlay", android.provider.Settings.canDrawOverlays(this));
            android.app.NotificationManager nm=(android.app.NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            o.put("fsi", android.os.Build.VERSION.SDK_INT<34 || (nm!=null && nm.canUseFullScreenIntent()));
            boolean pop=true;
            if(android.os.Build.VERSION.SDK_INT>=26 && nm!=null){ android.app.NotificationChannel ch=nm.getNotificationChannel(Notif.CH_OFFER); pop=ch==null||ch.getImportance()>=android.app.NotificationManager.IMPORTANCE_HIGH; }
            o.put("pop", pop);
            return o.toString();
        }catch(Throwable e){ return "{}"; }
    }

    /**
     * Methods the page calls on window.YkApp. WebView runs them on its own bridge thread, so
     * anything that starts activities or touches windows is posted with runOnUiThread. Preference
     * writes are done in place.
     */
    class Bridge {
        @android.webkit.JavascriptInterface public String info(){ return MainActivity.this.info(); }
        @android.webkit.JavascriptInterface public boolean nmap(){ return nmap!=null; }
        @android.webkit.JavascriptInterface public void nmapShow(boolean on, boolean anim){ if(nmap!=null) nmap.show(on,anim); }
        @android.webkit.JavascriptInterface public void nmapCam(double lat,double lng,double zoom,int x,int y,int w,int h){ if(nmap!=null) nmap.cam(lat,lng,zoom,x,y,w,h); }
        @android.webkit.JavascriptInterface public String devId(){ return LocService.devId(MainActivity.this); }
        @android.webkit.JavascriptInterface public void signIn(){ runOnUiThread(MainActivity.this::googleSignIn); }
        @android.webkit.JavascriptInterface public void setAuth(String uid,String rt){
            // Empty or null values are ignored, so a partial pair is never stored.
            if(uid==null||uid.isEmpty()||rt==null||rt.isEmpty()) return;
            Fb.prefs(MainActivity.this).edit().putString("wuid",uid).putString("wrt",rt).apply();
        }
        @android.webkit.JavascriptInterface public void signOut(){
            // Clears the online flag, orders and stored web credentials before re-evaluating
            // LocService and signing out of Firebase.
            Fb.prefs(MainActivity.this).edit().putBoolean("on",false).putString("orders","").remove("wuid").remove("wrt").apply();
            LocService.apply(MainActivity.this);
            try{ FirebaseAuth.getInstance().signOut(); }catch(Throwable ignore){}
        }
        @android.webkit.JavascriptInterface public void getToken(){ runOnUiThread(MainActivity.this::refreshToken); }
        @android.webkit.JavascriptInterface public void setOnline(boolean on){
            Fb.prefs(MainActivity.this).edit().putBoolean("on",on).apply();
            // Going online without location permission asks for it instead; the result handler
            // then applies LocService once it is granted.
            runOnUiThread(() -> { if(on && !hasLoc()) askLoc(); else LocService.apply(MainActivity.this); });
        }
        @android.webkit.JavascriptInterface public void setOrders(String json){
            // null is stored as "". An unchanged value returns early and skips the LocService
            // reapply.
            if(json==null) json="";
            if(json.equals(Fb.prefs(MainActivity.this).getString("orders",""))) return;
            Fb.prefs(MainActivity.this).edit().putString("orders",json).apply();
            runOnUiThread(() -> LocService.apply(MainActivity.this));
        }
        @android.webkit.JavascriptInterface public void setFull(boolean full){
            Fb.prefs(MainActivity.this).edit().putBoolean("full",full).apply();
        }
        @android.webkit.JavascriptInterface public void stopRing(String oid){ Notif.cancel(MainActivity.this,oid); }

        @android.webkit.JavascriptInterface
        public void battery(){
            runOnUiThread(() -> { try{
                Intent it=new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:"+getPackageName()));
                startActivity(it);
            }catch(Throwable e){ try{ startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }catch(Throwable ig){} } });
        }
        @android.webkit.JavascriptInterface
        public void appSettings(){
            runOnUiThread(() -> { try{ startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:"+getPackageName()))); }catch(Throwable e){} });
        }
        @android.webkit.JavascriptInterface
        public void notifSettings(){
            runOnUiThread(() -> { try{
                Intent it=new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                it.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(it);
            }catch(Throwable e){} });
        }
        @android.webkit.JavascriptInterface public void setName(String n){ if(n!=null) Fb.prefs(MainActivity.this).edit().putString("name",n).apply(); }

        @android.webkit.JavascriptInterface
        public void callMode(boolean video){
            runOnUiThread(() -> { try{
                android.media.AudioManager am=(android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // Video mode sets communication audio and keeps the screen on. Otherwise audio
                // returns to normal mode, the speaker is turned off and the keep-screen-on flag is
                // cleared.
                if(am!=null){ am.setMode(video ? android.media.AudioManager.MODE_IN_COMMUNICATION : android.media.AudioManager.MODE_NORMAL);
                    if(!video) am.setSpeakerphoneOn(false); }
                if(video) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }catch(Throwable t){} });
        }
        @android.webkit.JavascriptInterface
        public void callSpeaker(boolean on){
            runOnUiThread(() -> { try{ android.media.AudioManager am=(android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if(am!=null) am.setSpeakerphoneOn(on); }catch(Throwable t){} });
        }
        @android.webkit.JavascriptInterface public void callCancel(String cid){ Notif.cancelCall(MainActivity.this,cid); }

        @android.webkit.JavascriptInterface public void askPerms(boolean kur){
            runOnUiThread(() -> {
                // The courier flag only latches on and is never cleared here.
                if(kur) pfKur=true;
                // Starts the flow if it has not run. If it already finished without courier steps,
                // it re-enters at step 5 for background location and battery. While the flow is
                // mid-way, setting pfKur is enough, because step 5 reads it when reached.
                if(pfStep<0){ pfStep=0; permNext(); }
                else if(pfStep==99 && pfKur && !pfKurDone){ pfStep=5; permNext(); }
            });
        }

        @android.webkit.JavascriptInterface public void bgLoc(){
            runOnUiThread(() -> {
                // Background location needs API 29+ and foreground location first, so it falls
                // back to askLoc. RQ_PERM keeps the flow untouched. If the request throws, the app
                // details screen opens.
                if(android.os.Build.VERSION.SDK_INT<29) return;
                if(!hasLoc()){ askLoc(); return; }
                try{ ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, RQ_PERM); }
                catch(Throwable e){
                    try{ startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:"+getPackageName()))); }catch(Throwable ig){} }
            });
        }

        @android.webkit.JavascriptInterface public void overlay(){
            runOnUiThread(() -> { try{
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:"+getPackageName())));
            }catch(Throwable e){ try{ startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:"+getPackageName()))); }catch(Throwable ig){} } });
        }

        @android.webkit.JavascriptInterface public void fsi(){
            runOnUiThread(() -> { try{
                if(android.os.Build.VERSION.SDK_INT>=34)
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:"+getPackageName())));
            }catch(Throwable e){} });
        }

        @android.webkit.JavascriptInterface public void offerChannel(){
            runOnUiThread(() -> { try{
                Intent it=new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                it.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                it.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Notif.CH_OFFER);
                startActivity(it);
            }catch(Throwable e){} });
        }

        @android.webkit.JavascriptInterface public void testRing(){
            // Fires after 5 s on the main looper, so the test alert can be seen after leaving the
            // app.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() ->
                Notif.showOffer(getApplicationContext(),"test","🔔 Test zəngi","Bildirişlər işləyir. Toxunun və dayansın."), 5000);
        }

        @android.webkit.JavascriptInterface public void open(String url){
            runOnUiThread(() -> openExternal(url));
        }

        @android.webkit.JavascriptInterface
        public void saveFile(String name, String dataUrl){
            try{
                // Splits a data URL at its first comma. For "data:application/pdf;base64,JVBER…"
                // the mime type is application/pdf, and the text after the comma is
                // Base64-decoded. With no comma, c is -1, the mime type falls back to
                // application/octet-stream and the whole string is decoded.
                int c=dataUrl.indexOf(',');
                String head=dataUrl.substring(0, Math.max(0, c));
                String mime=head.startsWith("data:") ? head.substring(5).replace(";base64","") : "application/octet-stream";
                byte[] data=android.util.Base64.decode(dataUrl.substring(c+1), android.util.Base64.DEFAULT);
                // Null or empty names become "fayl". The characters \ / : * ? " < > | become
                // underscores.
                String safe=(name==null||name.isEmpty()?"fayl":name).replaceAll("[\\\\/:*?\"<>|]","_");
                // Writes to the app's external Downloads directory, or to the cache directory when
                // that is unavailable. A file with the same name is overwritten.
                java.io.File dir=getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                if(dir==null) dir=getCacheDir();
                if(!dir.exists()) dir.mkdirs();
                java.io.File f=new java.io.File(dir,safe);
                try(java.io.FileOutputStream os=new java.io.FileOutputStream(f)){ os.write(data); }
                // Shared through the FileProvider authority with read permission, so the chosen
                // viewer can open the file; only the chooser and toasts run on the UI thread.
                android.net.Uri uri=androidx.core.content.FileProvider.getUriForFile(MainActivity.this,"az.yaxinkuryer.app.files",f);
                Intent v=new Intent(Intent.ACTION_VIEW).setDataAndType(uri,mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> {
                    try{ startActivity(Intent.createChooser(v,safe)); }
                    catch(Throwable e){ android.widget.Toast.makeText(MainActivity.this,"Bu faylı açacaq proqram yoxdur",android.widget.Toast.LENGTH_LONG).show(); }
                });
            }catch(Throwable e){ runOnUiThread(() -> android.widget.Toast.makeText(MainActivity.this,"Fayl yazılmadı",android.widget.Toast.LENGTH_LONG).show()); }
        }
    }

    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest q){
            Uri u=q.getUrl();
            String h=u.getHost()==null?"":u.getHost();
            String scheme=u.getScheme()==null?"":u.getScheme();
            // Only http and https navigations to okHost hosts stay in the WebView. Everything else
            // goes to openExternal and is consumed even if that fails.
            if(("https".equals(scheme)||"http".equals(scheme)) && okHost(h)) return false;
            openExternal(u.toString());
            return true;
        }
        @Override public void onPageFinished(WebView v, String url){
            // Skips data: and about: URLs so the inline error pages never count as ready.
            if(url==null || url.startsWith("data:") || url.startsWith("about:")) return;
            // Marks the page ready, stops the watchdog and removes the splash 1.5 s later.
            pageReady=true; wdH.removeCallbacks(wd); wdH.postDelayed(() -> splashDone(), 1500);
            String p=Uri.parse(url).getPath();
            // If the main page has not booted after a while, treat the load as failed.
            if(p==null||p.isEmpty()||p.equals("/")||p.endsWith("/index.html")||p.endsWith("/admin.html")) wdH.postDelayed(() -> {
                if(wv==null) return;
                // The script returns "1|" when ykBooted is set, or when the body has over 20
                // characters of text and no __ykErr; otherwise it returns "0|" plus __ykErr. The
                // JSON quotes are stripped, so a result of "0|TypeError" sets lastErr to
                // "TypeError" and calls fail(). A bare "0|" leaves lastErr unchanged.
                try{ wv.evaluateJavascript("(window.ykBooted?'1':((document.body&&document.body.innerText.trim().length>20&&!window.__ykErr)?'1':'0'))+'|'+(window.__ykErr||'')",
                    r -> { String s=r==null?"":r.replace("\"",""); if(s.startsWith("0")){ if(s.length()>2) lastErr=s.substring(2); fail("Sayt yükləndi, amma işə düşmədi"); } }); }catch(Throwable t){}
            }, 8000);
            // Notifies the page first, then sends any order id waiting from a notification.
            js("window.ykAppReady&&ykAppReady()");
            deliverOid();
        }
        @Override public void onReceivedHttpError(WebView v, WebResourceRequest q, WebResourceResponse r){
            // Only main-frame responses of 400 or above count as failures; subresource errors are
            // ignored.
            if(q.isForMainFrame() && r != null && r.getStatusCode() >= 400){
                fail("Sayt xəta qaytardı: HTTP " + r.getStatusCode());
            }
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest q, WebResourceError e){
            if(!q.isForMainFrame()) return;
            // Once the alternate host has already used its retry, the offline page is shown
            // directly instead of going through fail(). Sequence: on URL, two errors lead to the
            // switch; on HOST2, the first error retries and the next shows this page.
            if(retried && !base.equals(URL)){
                wdH.removeCallbacks(wd); retried=false;
                v.loadDataWithBaseURL(null,"<html><head><meta name=viewport content='width=device-width,initial-scale=1'></head><body "
                    + "style='background:#0F1115;color:#eee;font-family:sans-serif;text-align:center;padding:30vh 24px 0'>"
                    + "<div style='font-size:46px'>📡</div><h2>İnternet yoxdur</h2><p style='color:#9aa2aa'>Bağlantını yoxlayıb yenidən cəhd edin.</p>"
                    + "<button onclick=\"location.href='"+URL+"'\" "
                    + "style='margin-top:18px;background:#ff6a13;color:#fff;border:0;border-radius:12px;padding:14px 28px;font-size:16px'>Yenidən cəhd et</button></body></html>",
                    "text/html","utf-8",null);
                return;
            }
            fail("Bağlantı xətası: " + (e == null ? "" : e.getDescription()));
        }
    }

    private class Chrome extends WebChromeClient {
        /**
         * Any request without audio capture is denied outright. With audio capture, only that
         * resource is granted. When RECORD_AUDIO is missing, the request is held in micReq and
         * settled by the RQ_MIC result.
         */
        @Override public void onPermissionRequest(android.webkit.PermissionRequest req){
            runOnUiThread(() -> {
                boolean mic=false; for(String rs:req.getResources()) if(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(rs)) mic=true;
                if(!mic){ req.deny(); return; }
                if(pfGranted(Manifest.permission.RECORD_AUDIO)) req.grant(new String[]{android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else{ micReq=req; ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.RECORD_AUDIO},RQ_MIC); }
            });
        }
        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage m){
            // Keeps error-level console messages, with their source line, in lastErr. Returning
            // false leaves WebView's default console handling in place.
            try{ if(m.messageLevel()==android.webkit.ConsoleMessage.MessageLevel.ERROR)
                lastErr = m.message()+" (sətir "+m.lineNumber()+")"; }catch(Throwable ignore){}
            return false;
        }
        @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb){
            // Grants at once when fine location is held, without retaining. Otherwise the prompt
            // is stored and askLoc is called; the result handler settles it.
            if(hasLoc()) cb.invoke(o,true,false);
            else { geoOrigin=o; geoCb=cb; askLoc(); }
        }
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams fp){
            // A still-pending earlier callback is answered with null before being replaced. If the
            // chooser intent cannot start, the callback is dropped and false is returned.
            if(fileCb!=null) fileCb.onReceiveValue(null);
            fileCb=cb;
            try{ startActivityForResult(fp.createIntent(),RQ_FILE); return true; }
            catch(Throwable t){ fileCb=null; return false; }
        }
    }
}
