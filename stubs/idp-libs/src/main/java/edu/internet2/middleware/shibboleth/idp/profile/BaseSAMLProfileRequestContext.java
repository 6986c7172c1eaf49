/* Stand-in for the Shibboleth IdP 2.x, which no registry serves: the state of one profile request. */
package edu.internet2.middleware.shibboleth.idp.profile;

import edu.internet2.middleware.shibboleth.common.attribute.BaseAttribute;
import edu.internet2.middleware.shibboleth.idp.session.Session;

import java.util.Collection;
import java.util.Map;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;

public class BaseSAMLProfileRequestContext<InboundMessageType extends SAMLObject, OutboundMessageType extends SAMLObject, NameIdentifierType extends SAMLObject>
        extends BasicSAMLMessageContext<InboundMessageType, OutboundMessageType, NameIdentifierType> {

    /**
     * The profile configuration is held as a plain ID string here, whereas the IdP's context holds
     * a profile configuration object.
     */
    private String profileConfiguration;

    private String principalName;

    private Session userSession;

    private String principalAuthenticationMethod;

    private Map<String, BaseAttribute> attributes;

    private Collection<String> releasedAttributes;

    /** @return the profile's ID where the relying party may use it, else null */
    public String getProfileConfiguration() {
        return profileConfiguration;
    }

    public void setProfileConfiguration(String profileConfiguration) {
        this.profileConfiguration = profileConfiguration;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    /**
     * The session and authentication method set here have no getters in this stub, unlike the
     * IdP's context, which reads both back.
     */
    public void setUserSession(Session userSession) {
        this.userSession = userSession;
    }

    public void setPrincipalAuthenticationMethod(String principalAuthenticationMethod) {
        this.principalAuthenticationMethod = principalAuthenticationMethod;
    }

    public Map<String, BaseAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, BaseAttribute> attributes) {
        this.attributes = attributes;
    }

    public Collection<String> getReleasedAttributes() {
        return releasedAttributes;
    }

    public void setReleasedAttributes(Collection<String> releasedAttributes) {
        this.releasedAttributes = releasedAttributes;
    }
}
