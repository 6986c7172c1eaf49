/*
 * Stand-in for the Shibboleth IdP 2.x, which no registry serves: the SAML 1 attribute-query profile
 * over SOAP, built from OpenSAML's own objects. The relying party is the query's Resource, and the
 * principal is the NameIdentifier's value (a stand-in for the IdP's principal connectors).
 */
package edu.internet2.middleware.shibboleth.idp.profile.saml1;

import edu.internet2.middleware.shibboleth.common.attribute.BaseAttribute;
import edu.internet2.middleware.shibboleth.common.profile.ProfileException;
import edu.internet2.middleware.shibboleth.idp.profile.AbstractSAMLProfileHandler;
import edu.internet2.middleware.shibboleth.idp.profile.BaseSAMLProfileRequestContext;

import java.util.List;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml1.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.saml1.binding.encoding.HTTPSOAP11Encoder;
import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.Attribute;
import org.opensaml.saml1.core.AttributeQuery;
import org.opensaml.saml1.core.AttributeStatement;
import org.opensaml.saml1.core.AttributeValue;
import org.opensaml.saml1.core.ConfirmationMethod;
import org.opensaml.saml1.core.NameIdentifier;
import org.opensaml.saml1.core.Request;
import org.opensaml.saml1.core.Response;
import org.opensaml.saml1.core.Statement;
import org.opensaml.saml1.core.Status;
import org.opensaml.saml1.core.StatusCode;
import org.opensaml.saml1.core.StatusMessage;
import org.opensaml.saml1.core.Subject;
import org.opensaml.saml1.core.SubjectConfirmation;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.ws.transport.http.HTTPOutTransport;

public abstract class AttributeQueryProfileHandler extends AbstractSAMLProfileHandler {

    public static final String PROFILE_ID = "urn:mace:shibboleth:2.0:profiles:saml1:query:attribute";

    public static final String ATTRIBUTE_NAMESPACE = "urn:mace:shibboleth:1.0:attributeNamespace:uri";

    protected void decodeRequest(AttributeQueryContext requestContext, HTTPInTransport inTransport,
            HTTPOutTransport outTransport) throws ProfileException {
        HTTPSOAP11Decoder decoder = new HTTPSOAP11Decoder();
        decoder.setUseQueryResourceAsEntityId(true);
        try {
            decode(decoder, requestContext, inTransport, outTransport, Request.class, PROFILE_ID);
        } catch (ProfileException e) {
            requestContext.setFailureStatus(buildStatus(StatusCode.REQUESTER, null, e.getMessage()));
            throw e;
        }
        AttributeQuery query = requestContext.getInboundSAMLMessage().getAttributeQuery();
        if (query != null && query.getSubject() != null) {
            requestContext.setSubjectNameIdentifier(query.getSubject().getNameIdentifier());
        }
    }

    protected void resolvePrincipal(AttributeQueryContext requestContext) throws ProfileException {
        NameIdentifier nameIdentifier = requestContext.getSubjectNameIdentifier();
        if (nameIdentifier != null) {
            requestContext.setPrincipalName(nameIdentifier.getNameIdentifier());
        }
    }

    /** @return the statement of the context's attributes about its subject, or null when there is none */
    protected AttributeStatement buildAttributeStatement(AttributeQueryContext requestContext,
            String subjectConfirmationMethod) throws ProfileException {
        if (requestContext.getAttributes() == null || requestContext.getAttributes().isEmpty()) {
            return null;
        }
        NameIdentifier nameIdentifier = build(NameIdentifier.DEFAULT_ELEMENT_NAME);
        nameIdentifier.setNameIdentifier(requestContext.getSubjectNameIdentifier().getNameIdentifier());
        nameIdentifier.setFormat(requestContext.getSubjectNameIdentifier().getFormat());
        ConfirmationMethod method = build(ConfirmationMethod.DEFAULT_ELEMENT_NAME);
        method.setConfirmationMethod(subjectConfirmationMethod);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.getConfirmationMethods().add(method);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameIdentifier(nameIdentifier);
        subject.setSubjectConfirmation(confirmation);

        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.setSubject(subject);
        // Every attribute gets this one fixed namespace and its values as plain strings, whereas
        // the IdP takes the name, namespace and value form from each attribute's configured
        // encoders.
        for (BaseAttribute baseAttribute : requestContext.getAttributes().values()) {
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setAttributeName(baseAttribute.getId());
            attribute.setAttributeNamespace(ATTRIBUTE_NAMESPACE);
            for (String value : baseAttribute.getValues()) {
                attribute.getAttributeValues().add(buildValue(AttributeValue.DEFAULT_ELEMENT_NAME, value));
            }
            statement.getAttributes().add(attribute);
        }
        return statement;
    }

    /** @return a Success response, with an assertion of the statements when there is any */
    protected Response buildResponse(AttributeQueryContext requestContext, List<Statement> statements)
            throws ProfileException {
        Response response = newResponse(requestContext, buildStatus(StatusCode.SUCCESS, null, null));
        if (!statements.isEmpty()) {
            // The assertion has no Conditions and is never signed, whereas the IdP adds an
            // audience restriction and validity window and can sign it as its profile
            // configuration asks.
            Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
            assertion.setID(newId());
            assertion.setIssueInstant(response.getIssueInstant());
            assertion.setIssuer(getEntityId());
            assertion.getStatements().addAll(statements);
            response.getAssertions().add(assertion);
        }
        return response;
    }

    /** @return a response with the context's failure status and no assertion */
    protected Response buildErrorResponse(AttributeQueryContext requestContext) {
        Status status = requestContext.getFailureStatus();
        return newResponse(requestContext, status != null ? status : buildStatus(StatusCode.RESPONDER, null, null));
    }

    protected Status buildStatus(QName topLevelCode, QName secondLevelCode, String message) {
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

    private StatusCode buildStatusCode(QName value) {
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(value);
        return code;
    }

    private Response newResponse(AttributeQueryContext requestContext, Status status) {
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setIssueInstant(new DateTime());
        response.setVersion(SAMLVersion.VERSION_11);
        response.setInResponseTo(requestContext.getInboundSAMLMessageId());
        response.setStatus(status);
        return response;
    }

    protected class AttributeQueryContext extends BaseSAMLProfileRequestContext<Request, Response, NameIdentifier> {

        private Status failureStatus;

        public Status getFailureStatus() {
            return failureStatus;
        }

        public void setFailureStatus(Status failureStatus) {
            this.failureStatus = failureStatus;
        }
    }
}
