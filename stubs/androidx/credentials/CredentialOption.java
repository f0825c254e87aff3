// Stand-in for Credential Manager CredentialOption (base of request options).
package androidx.credentials;

public abstract class CredentialOption {}
