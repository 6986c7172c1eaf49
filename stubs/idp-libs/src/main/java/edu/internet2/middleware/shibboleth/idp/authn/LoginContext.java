/* Stand-in for the Shibboleth IdP 2.x, which no registry serves: the state of one login in progress. */
package edu.internet2.middleware.shibboleth.idp.authn;

public class LoginContext {

    private final String relyingPartyId;

    private final String principalName;

    private final boolean principalAuthenticated;

    private final String profileHandlerURL;

    public LoginContext(String relyingPartyId, String principalName, boolean principalAuthenticated,
            String profileHandlerURL) {
        this.relyingPartyId = relyingPartyId;
        this.principalName = principalName;
        this.principalAuthenticated = principalAuthenticated;
        this.profileHandlerURL = profileHandlerURL;
    }

    public String getRelyingPartyId() {
        return relyingPartyId;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public boolean isPrincipalAuthenticated() {
        return principalAuthenticated;
    }

    /** @return the context-relative path of the profile handler that resumes after the login */
    public String getProfileHandlerURL() {
        return profileHandlerURL;
    }
}
