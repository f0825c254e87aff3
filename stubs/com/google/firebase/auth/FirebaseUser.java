// Stand-in for Firebase Auth FirebaseUser, read from a Google ID token (header.payload.sig, base64url JSON).
package com.google.firebase.auth;

import android.util.Base64;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;

public class FirebaseUser {
  private final String uid, email;
  private final boolean verified;

  private FirebaseUser(String uid, String email, boolean verified) { this.uid = uid; this.email = email; this.verified = verified; }
  // uid: 28 hex chars of a name-based UUID of the lower-cased email, so it is stable per account.
  static FirebaseUser parse(String token) throws Exception {
    String[] p = token.split("\\.", -1);
    if (p.length != 3) throw new IllegalArgumentException("ID token is not header.payload.signature");
    JSONObject o = new JSONObject(new String(Base64.decode(p[1], Base64.URL_SAFE), "UTF-8"));
    String e = o.optString("email");
    if (e.isEmpty()) throw new IllegalArgumentException("ID token has no email");
    String id = UUID.nameUUIDFromBytes(e.toLowerCase(Locale.ROOT).getBytes("UTF-8")).toString().replace("-", "");
    return new FirebaseUser(id.substring(0, 28), e, o.optBoolean("email_verified"));
  }
  public String getUid() { return uid; }
  public String getEmail() { return email; }
  public boolean isEmailVerified() { return verified; }
}
