// Stand-in for Firebase core: the default app exists when the google_app_id string resource does.
package com.google.firebase;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  private static FirebaseApp app;
  private final Context ctx;

  private FirebaseApp(Context ctx) { this.ctx = ctx; }
  private static Context app(Context c) { return c.getApplicationContext() == null ? c : c.getApplicationContext(); }
  // A new Application object means a new process (as under Robolectric): the old app is forgotten.
  private static void check(Context c) { if (app != null && app.ctx != app(c)) app = null; }
  public static synchronized List<FirebaseApp> getApps(Context c) {
    check(c);
    List<FirebaseApp> l = new ArrayList<>();
    if (app != null) l.add(app);
    return l;
  }
  public static synchronized FirebaseApp initializeApp(Context c) {
    check(c);
    Context a = app(c);
    if (app == null && a.getResources().getIdentifier("google_app_id", "string", a.getPackageName()) != 0) app = new FirebaseApp(a);
    return app;
  }
  public static synchronized FirebaseApp getInstance() {
    if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    return app;
  }
  public Context getApplicationContext() { return ctx; }
}
