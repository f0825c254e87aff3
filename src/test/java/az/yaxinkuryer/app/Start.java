/*
 * Runs the app's launcher activity under Robolectric and prints what it set up. The package
 * manager supplies the intent, and the activity class is loaded by name and taken through setup().
 * The first WebView in the window is then read for its URL, user agent and YkApp bridge, and each
 * notification channel is listed. Nothing is asserted.
 */
package az.yaxinkuryer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Başlatma (README): Robolectric-də manifestin launcher activity-sini Android kimi açır və nəyin qalxdığını yazır.
 *  mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test @SuppressWarnings("unchecked") public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> k = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(k, i).setup().get();
        // find returns null if the window holds no WebView, and the shadowOf(wv) lines below then
        // fail.
        WebView wv = find(a.getWindow().getDecorView());
        System.out.println("Activity: " + a.getClass().getName() + " (App.fbOk=" + App.fbOk + ")");
        System.out.println("WebView URL: " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("User agent: " + wv.getSettings().getUserAgentString());
        System.out.println("JS bridge YkApp: " + (shadowOf(wv).getJavascriptInterface("YkApp") != null));
        for (NotificationChannel ch : c.getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.println("Channel: " + ch.getId() + " — " + ch.getName());
    }

    /**
     * Searches depth-first in child order, checking each view before its children, so the first
     * WebView met is the one returned.
     */
    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
            WebView w = find(((ViewGroup) v).getChildAt(j));
            if (w != null) return w;
        }
        return null;
    }
}
