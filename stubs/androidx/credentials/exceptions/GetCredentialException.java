// Stand-in for Credential Manager GetCredentialException.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
  /**
   * Keeps only a message; the real class also carries a type string.
   */
  public GetCredentialException(CharSequence message) { super(message == null ? null : message.toString()); }
}
