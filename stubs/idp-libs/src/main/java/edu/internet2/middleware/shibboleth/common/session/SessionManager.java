/*
 * Stand-in for the Shibboleth IdP 2.x common library, which no registry serves. Sessions come from
 * the IdP's single sign-on, which the stand-in host does not have, so the map stays empty.
 */
package edu.internet2.middleware.shibboleth.common.session;

import java.util.HashMap;
import java.util.Map;

public class SessionManager<SessionType> {

    private final Map<String, SessionType> sessions = new HashMap<String, SessionType>();

    /** @return the session with this key, or null for an unknown key */
    public SessionType getSession(String key) {
        return sessions.get(key);
    }
}
