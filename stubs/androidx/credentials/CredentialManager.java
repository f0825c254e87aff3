// Stand-in for Credential Manager: Sign in with Google answered from the device's first Google account.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import androidx.credentials.exceptions.*;
import com.google.android.libraries.identity.googleid.*;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.json.JSONObject;

public final class CredentialManager {
  public static CredentialManager create(Context c) { return new CredentialManager(); }
  public void getCredentialAsync(Context ctx, GetCredentialRequest req, CancellationSignal cancel, Executor ex,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> cb) {
    GetSignInWithGoogleOption g = null;
    for (CredentialOption o : req.getCredentialOptions()) if (o instanceof GetSignInWithGoogleOption) g = (GetSignInWithGoogleOption) o;
    // Answers at once from the first com.google account, with no account picker or network; the
    // real Credential Manager shows a sign-in sheet and returns an ID token signed by Google.
    Account[] a = AccountManager.get(ctx).getAccountsByType("com.google");
    if (cancel != null && cancel.isCanceled()) ex.execute(() -> cb.onError(new GetCredentialCancellationException("Sign-in was cancelled")));
    else if (g == null || a.length == 0) ex.execute(() -> cb.onError(new NoCredentialException("No credentials available")));
    else {
      Bundle b = new Bundle();
      b.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(a[0].name, g.getServerClientId()));
      Credential c = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, b);
      ex.execute(() -> cb.onResult(new GetCredentialResponse(c)));
    }
  }
  // Unsigned JWT-shaped Google ID token: b64url(header).b64url(payload JSON).b64url("unsigned").
  private static String idToken(String email, String aud) {
    try {
      long now = System.currentTimeMillis() / 1000;
      UUID u = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes("UTF-8"));
      JSONObject p = new JSONObject().put("iss", "https://accounts.google.com").put("azp", aud).put("aud", aud)
          .put("sub", "1" + (u.getMostSignificantBits() & Long.MAX_VALUE)).put("email", email).put("email_verified", true)
          .put("iat", now).put("exp", now + 3600);
      return b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + b64(p.toString()) + "." + b64("unsigned");
    } catch (Exception e) { throw new IllegalStateException(e); }
  }
  private static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }
}
