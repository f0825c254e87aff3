// Stand-in for Firebase Cloud Messaging (no push server here): a random token kept per install.
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

/**
 * The token is random, made and kept on the device with no server registration, and is never
 * refreshed.
 */
public final class FirebaseMessaging {
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) { this.app = app; }
  public static FirebaseMessaging getInstance() { return new FirebaseMessaging(FirebaseApp.getInstance()); }
  public Task<String> getToken() {
    synchronized (FirebaseMessaging.class) {
      SharedPreferences p = app.getApplicationContext().getSharedPreferences("com.google.firebase.messaging", 0);
      String t = p.getString("token", null);
      if (t == null) p.edit().putString("token", t = r().substring(0, 22) + ":APA91b" + r() + r() + r()).commit();
      return Tasks.forResult(t);
    }
  }
  private static String r() { return UUID.randomUUID().toString().replace("-", ""); }
}
