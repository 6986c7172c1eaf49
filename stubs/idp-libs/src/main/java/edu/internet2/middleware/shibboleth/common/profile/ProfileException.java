/* Stand-in for the Shibboleth IdP 2.x common library, which no registry serves. */
package edu.internet2.middleware.shibboleth.common.profile;

/** A profile request could not be processed. */
public class ProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProfileException() {
        super();
    }

    public ProfileException(String message) {
        super(message);
    }
}
