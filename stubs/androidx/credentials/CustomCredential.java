// Stand-in for Credential Manager CustomCredential.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
  public CustomCredential(String type, Bundle data) { super(type, data); }
}
