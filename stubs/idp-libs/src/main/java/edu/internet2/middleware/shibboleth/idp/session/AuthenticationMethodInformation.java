/* Stand-in for the Shibboleth IdP 2.x, which no registry serves. */
package edu.internet2.middleware.shibboleth.idp.session;

public interface AuthenticationMethodInformation {

    String getAuthenticationMethod();
}
