/*
 * Provides a shared Robolectric base for the app's tests. Before each test, it deletes the whole
 * database tree, resets MainActivity's static visible and inst fields, and drains the main looper
 * so queued callbacks finish. Helpers read a database value synchronously, sign in natively with a
 * token-shaped Google credential built from an email, and grant runtime permissions to the
 * application.
 */
package az.yaxinkuryer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Testlərin ortaq hissəsi: tətbiq Robolectric-də, baza hər testdən əvvəl boş. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    final Application c = RuntimeEnvironment.getApplication();
    final NotificationManager nm = c.getSystemService(NotificationManager.class);

    @Before public void reset() {
        Fb.ref("").setValue(null);
        MainActivity.visible = false; MainActivity.inst = null;
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * getResult is only valid on a completed task, so callers drain the looper first when writes
     * may still be pending.
     */
    static Object db(String path) { return Fb.ref(path).get().getResult().getValue(); }

    /** Google ID token ilə native Firebase girişi; uid qaytarır. */
    static String signIn(String email) {
        // The claims mark the email as verified and are encoded as unpadded, URL-safe base64 on
        // one line. They are then wrapped between fixed header and signature parts to form the
        // credential's token.
        String p = Base64.encodeToString(("{\"email\":\"" + email + "\",\"email_verified\":true}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + p + ".x", null));
        return Fb.uid();
    }

    void grant(String... perms) { shadowOf(c).grantPermissions(perms); }
}
