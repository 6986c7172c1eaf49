/*
 * Stand-in for the Shibboleth IdP 2.x, which no registry serves: the SAML 2 attribute-query profile
 * over SOAP, built from OpenSAML's own objects. The principal is the NameID's value (a stand-in for
 * the IdP's principal connectors).
 */
package edu.internet2.middleware.shibboleth.idp.profile.saml2;

import edu.internet2.middleware.shibboleth.common.attribute.BaseAttribute;
import edu.internet2.middleware.shibboleth.common.profile.ProfileException;
import edu.internet2.middleware.shibboleth.idp.profile.AbstractSAMLProfileHandler;
import edu.internet2.middleware.shibboleth.idp.profile.BaseSAMLProfileRequestContext;

import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.saml2.binding.encoding.HTTPSOAP11Encoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.ws.transport.http.HTTPOutTransport;

public abstract class AttributeQueryProfileHandler extends AbstractSAMLProfileHandler {

    public static final String PROFILE_ID = "urn:mace:shibboleth:2.0:profiles:saml2:query:attribute";

    protected void decodeRequest(AttributeQueryContext requestContext, HTTPInTransport inTransport,
            HTTPOutTransport outTransport) throws ProfileException {
        try {
            decode(new HTTPSOAP11Decoder(), requestContext, inTransport, outTransport, AttributeQuery.class, PROFILE_ID);
        } catch (ProfileException e) {
            requestContext.setFailureStatus(buildStatus(StatusCode.REQUESTER_URI, null, e.getMessage()));
            throw e;
        }
        Subject subject = requestContext.getInboundSAMLMessage().getSubject();
        if (subject != null) {
            requestContext.setSubjectNameIdentifier(subject.getNameID());
        }
    }

    protected void checkSamlVersion(AttributeQueryContext requestContext) throws ProfileException {
        if (!SAMLVersion.VERSION_20.equals(requestContext.getInboundSAMLMessage().getVersion())) {
            requestContext.setFailureStatus(buildStatus(StatusCode.VERSION_MISMATCH_URI, null, null));
            throw new ProfileException("SAML version is not 2.0");
        }
    }

    protected void resolvePrincipal(AttributeQueryContext requestContext) throws ProfileException {
        NameID nameId = requestContext.getSubjectNameIdentifier();
        if (nameId != null) {
            requestContext.setPrincipalName(nameId.getValue());
        }
    }

    /** @return the statement of the context's attributes, or null when there is none */
    protected AttributeStatement buildAttributeStatement(AttributeQueryContext requestContext)
            throws ProfileException {
        if (requestContext.getAttributes() == null || requestContext.getAttributes().isEmpty()) {
            return null;
        }
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        // Only the Name is set, from the attribute's ID, with values as plain strings, whereas the
        // IdP takes the name, NameFormat, friendly name and value form from each attribute's
        // configured encoders.
        for (BaseAttribute baseAttribute : requestContext.getAttributes().values()) {
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(baseAttribute.getId());
            for (String value : baseAttribute.getValues()) {
                attribute.getAttributeValues().add(buildValue(AttributeValue.DEFAULT_ELEMENT_NAME, value));
            }
            statement.getAttributes().add(attribute);
        }
        return statement;
    }

    protected Response buildResponse(AttributeQueryContext requestContext, String subjectConfirmationMethod,
            List<Statement> statements) throws ProfileException {
        Response response = newResponse(requestContext, buildStatus(StatusCode.SUCCESS_URI, null, null));
        // The assertion has no Conditions and is neither signed nor encrypted, whereas the IdP
        // adds audience and validity conditions and signs or encrypts as its profile configuration
        // asks.
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(response.getIssueInstant());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssuer(buildIssuer());
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(requestContext.getSubjectNameIdentifier().getValue());
        nameId.setFormat(requestContext.getSubjectNameIdentifier().getFormat());
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(subjectConfirmationMethod);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        assertion.getStatements().addAll(statements);
        response.getAssertions().add(assertion);
        return response;
    }

    /** @return a response with the context's failure status and no assertion */
    protected Response buildErrorResponse(AttributeQueryContext requestContext) {
        Status status = requestContext.getFailureStatus();
        return newResponse(requestContext, status != null ? status : buildStatus(StatusCode.RESPONDER_URI, null, null));
    }

    protected Status buildStatus(String topLevelCode, String secondLevelCode, String message) {
        StatusCode code = buildStatusCode(topLevelCode);
        if (secondLevelCode != null) {
            code.setStatusCode(buildStatusCode(secondLevelCode));
        }
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        if (message != null) {
            StatusMessage statusMessage = build(StatusMessage.DEFAULT_ELEMENT_NAME);
            statusMessage.setMessage(message);
            status.setStatusMessage(statusMessage);
        }
        return status;
    }

    protected void encodeResponse(AttributeQueryContext requestContext) throws ProfileException {
        encode(new HTTPSOAP11Encoder(), requestContext);
    }

    private StatusCode buildStatusCode(String value) {
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(value);
        return code;
    }

    private Response newResponse(AttributeQueryContext requestContext, Status status) {
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setIssueInstant(new DateTime());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setInResponseTo(requestContext.getInboundSAMLMessageId());
        response.setIssuer(buildIssuer());
        response.setStatus(status);
        return response;
    }

    private Issuer buildIssuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(getEntityId());
        return issuer;
    }

    protected class AttributeQueryContext extends BaseSAMLProfileRequestContext<AttributeQuery, Response, NameID> {

        private Status failureStatus;

        public Status getFailureStatus() {
            return failureStatus;
        }

        public void setFailureStatus(Status failureStatus) {
            this.failureStatus = failureStatus;
        }
    }
}
