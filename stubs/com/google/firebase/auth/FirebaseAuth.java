// Stand-in for Firebase Auth: Google ID-token sign-in, the user kept in the app's preferences.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/**
 * Sign-in parses the ID token locally, with no signature check or server call, and returns an
 * already-completed task, unlike Firebase Auth.
 */
public final class FirebaseAuth {
  private static FirebaseAuth inst;
  private final FirebaseApp app;
  private volatile FirebaseUser user;

  private FirebaseAuth(FirebaseApp app) {
    this.app = app;
    try { user = FirebaseUser.parse(prefs().getString("idToken", null)); } catch (Exception ignored) {}
  }
  public static synchronized FirebaseAuth getInstance() {
    FirebaseApp a = FirebaseApp.getInstance();
    if (inst == null || inst.app != a) inst = new FirebaseAuth(a);
    return inst;
  }
  private SharedPreferences prefs() { return app.getApplicationContext().getSharedPreferences("com.google.firebase.auth", 0); }
  public FirebaseUser getCurrentUser() { return user; }
  public Task<AuthResult> signInWithCredential(AuthCredential c) {
    FirebaseUser u;
    try { u = FirebaseUser.parse(c.idToken); }
    catch (Exception e) { return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e)); }
    user = u;
    prefs().edit().putString("idToken", c.idToken).apply();
    return Tasks.forResult(() -> u);
  }
  public void signOut() {
    user = null;
    prefs().edit().remove("idToken").apply();
  }
}
