// Stand-in for Google Identity's ID-token credential, read from a credential's data bundle.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import androidx.credentials.CustomCredential;

/**
 * A bundle with no ID token throws IllegalArgumentException here, whereas the library throws
 * GoogleIdTokenParsingException.
 */
public final class GoogleIdTokenCredential extends CustomCredential {
  private static final String P = "com.google.android.libraries.identity.googleid.";
  public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = P + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
  public static final String BUNDLE_KEY_ID_TOKEN = P + "BUNDLE_KEY_ID_TOKEN";

  private GoogleIdTokenCredential(Bundle b) { super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, b); }
  public static GoogleIdTokenCredential createFrom(Bundle b) {
    if (b == null || b.getString(BUNDLE_KEY_ID_TOKEN) == null) throw new IllegalArgumentException("Bundle holds no Google ID token");
    return new GoogleIdTokenCredential(b);
  }
  public String getIdToken() { return getData().getString(BUNDLE_KEY_ID_TOKEN); }
}
