// Stand-in for Firebase Auth AuthCredential (a Google ID token and optional access token).
package com.google.firebase.auth;

public class AuthCredential {
  final String idToken, accessToken;

  AuthCredential(String idToken, String accessToken) { this.idToken = idToken; this.accessToken = accessToken; }
}
