// Stand-in for Credential Manager GetCredentialException.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
  private final String type;

  public GetCredentialException(String type, CharSequence message) { super(message == null ? null : message.toString()); this.type = type; }
  public String getType() { return type; }
}
