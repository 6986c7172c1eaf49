/*
 * Stand-in for the Shibboleth IdP 2.x, which no registry serves: what the SAML 1 and SAML 2
 * attribute-query handlers share. Its settings come from the host's configuration: the IdP's entity
 * ID, the relying parties that may use the attribute-query profile, and the attribute source, whose
 * keys are "principal.attributeId" and whose values are comma-separated. SOAP decoding and encoding
 * are OpenSAML's own.
 */
package edu.internet2.middleware.shibboleth.idp.profile;

import edu.internet2.middleware.shibboleth.common.attribute.BaseAttribute;
import edu.internet2.middleware.shibboleth.common.profile.ProfileException;
import edu.internet2.middleware.shibboleth.common.session.SessionManager;
import edu.internet2.middleware.shibboleth.idp.session.Session;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.ws.message.decoder.MessageDecoder;
import org.opensaml.ws.message.encoder.MessageEncoder;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.ws.transport.http.HTTPOutTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSAMLProfileHandler {

    static {
        try {
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Logger auditLog = LoggerFactory.getLogger("Shibboleth-Audit");

    /**
     * This stub creates its own session manager and never fills it, so getSession gives null for
     * every key, while the IdP's handlers use the session manager that its login flow fills.
     */
    private final SessionManager<Session> sessionManager = new SessionManager<Session>();

    private String entityId;

    private Set<String> relyingParties = Collections.emptySet();

    private Properties attributeSource = new Properties();

    public abstract void processRequest(HTTPInTransport inTransport, HTTPOutTransport outTransport)
            throws ProfileException;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** @param relyingParties the entity IDs of the relying parties that may use this profile */
    public void setRelyingParties(Set<String> relyingParties) {
        this.relyingParties = relyingParties;
    }

    public void setAttributeSource(Properties attributeSource) {
        this.attributeSource = attributeSource;
    }

    protected SessionManager<Session> getSessionManager() {
        return sessionManager;
    }

    /**
     * Decodes the SOAP request into the context and sets the profile configuration where the
     * relying party may use the profile.
     */
    protected void decode(MessageDecoder decoder, BaseSAMLProfileRequestContext<?, ?, ?> requestContext,
            HTTPInTransport inTransport, HTTPOutTransport outTransport, Class<?> messageType, String profileId)
            throws ProfileException {
        requestContext.setInboundMessageTransport(inTransport);
        requestContext.setOutboundMessageTransport(outTransport);
        requestContext.setLocalEntityId(entityId);
        try {
            decoder.decode(requestContext);
        } catch (Exception e) {
            throw new ProfileException("Could not decode the request: " + e.getMessage());
        }
        if (!messageType.isInstance(requestContext.getInboundSAMLMessage())) {
            throw new ProfileException("The request is not a " + messageType.getSimpleName());
        }
        // Only issuers listed through setRelyingParties get the profile configuration, and the set
        // starts empty; the IdP itself takes this from its relying-party configuration.
        if (relyingParties.contains(requestContext.getInboundMessageIssuer())) {
            requestContext.setProfileConfiguration(profileId);
        }
    }

    /** Puts the principal's attributes from the attribute source into the context. */
    protected void resolveAttributes(BaseSAMLProfileRequestContext<?, ?, ?> requestContext) throws ProfileException {
        // Unlike the IdP, which runs its attribute resolver, this stub reads plain properties: for
        // principal u1, key u1.mail with value a,b becomes attribute mail with values a and b, and
        // a principal with no keys gets an empty map.
        String prefix = requestContext.getPrincipalName() + ".";
        Map<String, BaseAttribute> attributes = new TreeMap<String, BaseAttribute>();
        for (String key : attributeSource.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String id = key.substring(prefix.length());
                attributes.put(id, new BaseAttribute(id, Arrays.asList(attributeSource.getProperty(key).split(","))));
            }
        }
        requestContext.setAttributes(attributes);
    }

    protected void encode(MessageEncoder encoder, BaseSAMLProfileRequestContext<?, ?, ?> requestContext)
            throws ProfileException {
        try {
            encoder.encode(requestContext);
        } catch (Exception e) {
            throw new ProfileException("Could not encode the response: " + e.getMessage());
        }
    }

    protected void writeAuditLogEntry(BaseSAMLProfileRequestContext<?, ?, ?> requestContext) {
        auditLog.info("{}|{}|{}|{}|{}", requestContext.getInboundMessageIssuer(),
                requestContext.getPrincipalName(), requestContext.getInboundSAMLMessageId(),
                requestContext.getOutboundSAMLMessageId(), requestContext.getReleasedAttributes());
    }

    @SuppressWarnings("unchecked")
    protected static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    protected static XSString buildValue(QName elementName, String value) {
        XSString xsString = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                .buildObject(elementName, XSString.TYPE_NAME);
        xsString.setValue(value);
        return xsString;
    }

    protected static String newId() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
