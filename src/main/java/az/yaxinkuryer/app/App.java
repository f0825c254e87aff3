/*
 * Initializes Firebase at process start and records whether it succeeded in fbOk, then registers
 * the notification channels.
 */
package az.yaxinkuryer.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class App extends Application {

    public static boolean fbOk = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Reuses an already registered Firebase app if there is one; any throw leaves fbOk
            // false.
            fbOk = !FirebaseApp.getApps(this).isEmpty() || FirebaseApp.initializeApp(this) != null;
        } catch (Throwable t) {
            fbOk = false;
        }
        Notif.channels(this);
    }
}
