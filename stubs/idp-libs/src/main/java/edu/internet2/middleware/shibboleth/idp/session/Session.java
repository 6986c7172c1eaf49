/* Stand-in for the Shibboleth IdP 2.x, which no registry serves: a user's IdP session. */
package edu.internet2.middleware.shibboleth.idp.session;

import java.util.Map;

public interface Session {

    /** @return how the user authenticated, by relying party */
    Map<String, AuthenticationMethodInformation> getAuthenticationMethods();
}
