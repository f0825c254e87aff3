// Stand-in for Credential Manager GetCredentialRequest.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
  private final List<CredentialOption> options = new ArrayList<>();

  private GetCredentialRequest() {}
  public List<CredentialOption> getCredentialOptions() { return options; }

  public static final class Builder {
    private final GetCredentialRequest r = new GetCredentialRequest();
    public Builder addCredentialOption(CredentialOption o) { r.options.add(o); return this; }
    /**
     * An empty option list builds here; the real class throws.
     */
    public GetCredentialRequest build() { return r; }
  }
}
