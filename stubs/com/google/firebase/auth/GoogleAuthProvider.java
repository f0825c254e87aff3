// Stand-in for Firebase Auth GoogleAuthProvider.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
  public static AuthCredential getCredential(String idToken, String accessToken) { return new AuthCredential(idToken); }
}
