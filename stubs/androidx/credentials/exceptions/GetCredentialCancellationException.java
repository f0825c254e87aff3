// Stand-in for Credential Manager's user-cancelled error.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
  public GetCredentialCancellationException(CharSequence message) { super(message); }
}
