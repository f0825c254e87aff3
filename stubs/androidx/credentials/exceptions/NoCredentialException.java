// Stand-in for Credential Manager's no-credential error.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
  public NoCredentialException(CharSequence message) { super(message); }
}
