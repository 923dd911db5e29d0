/*
 * Wraps a PrivacyRequest as a PrivacyContext value whose equality, hash and text form all come
 * from that one request.
 */
package unnamed;

public final class ExternalPrivacyContext extends PrivacyContext {

  public final PrivacyRequest prequest;

  public ExternalPrivacyContext(PrivacyRequest prequest) {
    this.prequest = prequest;
  }

  @Override
  public final boolean equals(Object other) {
    if (other == this) {
      return true;
    }

    if (other instanceof ExternalPrivacyContext) {
      final PrivacyRequest otherPrequest = ((ExternalPrivacyContext) other).prequest;
      if (!prequest.equals(otherPrequest)) return false;

      return true;
    }

    return false;
  }

  @Override
  public final int hashCode() {
    int hash = 1;

    // Equal requests give equal hashes, which keeps hashCode consistent with equals. For example,
    // a request hash of 5 gives 1 * 1000003 ^ 5 = 1000006.
    hash = hash * 1000003 ^ prequest.hashCode();

    return hash;
  }

  @Override
  public final String toString() {
    return "ExternalPrivacyContext{"
      + "prequest=" + prequest
      + "}";
  }
}
