// Stand-in for Google Identity's Sign in with Google option.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
  private final String serverClientId;

  private GetSignInWithGoogleOption(String id) { serverClientId = id; }
  public String getServerClientId() { return serverClientId; }

  public static final class Builder {
    private final String id;
    public Builder(String serverClientId) { id = serverClientId; }
    public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(id); }
  }
}
