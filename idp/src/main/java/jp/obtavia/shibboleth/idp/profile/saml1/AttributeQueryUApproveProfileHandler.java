/*
 * Answers SAML 1 attribute queries and releases attributes according to the consent records kept
 * in uApprove storage. processRequest decodes the request and checks that the relying party has
 * the profile configured. It then resolves the principal, links any IdP session, and branches on
 * the subject's name-identifier format. A transient identifier gets every resolved attribute with
 * no storage lookup; any other format goes through createAttributeStatementsBasedOnUserConsent,
 * which reads the consent mode and may trim the resolved attributes on the request context before
 * createAttributeStatements builds the statement. Both caught exceptions become an error response,
 * and the final response, normal or error, is then encoded and audited.
 */
package jp.obtavia.shibboleth.idp.profile.saml1;

import ch.SWITCH.aai.uApprove.components.Attribute;
import ch.SWITCH.aai.uApprove.components.ConfigurationManager;
import ch.SWITCH.aai.uApprove.components.ConsentMode;
import ch.SWITCH.aai.uApprove.components.UApproveException;
import ch.SWITCH.aai.uApprove.idpplugin.AttributeDumper;
import ch.SWITCH.aai.uApprove.storage.LogInfo;
import ch.SWITCH.aai.uApprove.storage.UserLogInfo;

import edu.internet2.middleware.shibboleth.common.attribute.BaseAttribute;
import edu.internet2.middleware.shibboleth.common.profile.ProfileException;
import edu.internet2.middleware.shibboleth.idp.profile.saml1.AttributeQueryProfileHandler;
import edu.internet2.middleware.shibboleth.idp.session.AuthenticationMethodInformation;
import edu.internet2.middleware.shibboleth.idp.session.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.opensaml.saml1.core.AttributeStatement;
import org.opensaml.saml1.core.NameIdentifier;
import org.opensaml.saml1.core.Response;
import org.opensaml.saml1.core.Statement;
import org.opensaml.saml1.core.StatusCode;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.ws.transport.http.HTTPOutTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeQueryUApproveProfileHandler extends
        AttributeQueryProfileHandler {

    /** Class logger. */
    private final Logger log = LoggerFactory.getLogger(AttributeQueryUApproveProfileHandler.class);

    /**
     * Format the query's NameIdentifier must carry to skip the consent check; it is compared by
     * exact string equality in processRequest, and the test reads it to build transient SAML 1
     * queries.
     */
    public static final String TRANSIENT = "urn:mace:shibboleth:1.0:nameIdentifier";

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public void processRequest(HTTPInTransport inTransport,
            HTTPOutTransport outTransport) throws ProfileException {

        // The subclass is created instead of the base context so that consent filtering can call
        // removeAttributes on it; the same object carries the request data, failure status and
        // outbound response through to encoding and the audit log.
        AttributeQueryUApproveContext requestContext =
                new AttributeQueryUApproveContext();

        Response samlResponse;
        try {
            // Decode the request, resolve the principal, then resolve the
            // attributes
            decodeRequest(requestContext, inTransport, outTransport);

            // A null profile configuration means the issuing relying party has no SAML 1 attribute
            // query profile, so the request is answered with Responder/RequestDenied before any
            // principal is resolved; the test's sp3 issuer takes this branch.
            if (requestContext.getProfileConfiguration() == null) {
                log.error("SAML 1 Attribute Query profile is not configured "
                        + "for relying party "
                        + requestContext.getInboundMessageIssuer());
                requestContext.setFailureStatus(buildStatus(
                        StatusCode.RESPONDER,
                        StatusCode.REQUEST_DENIED,
                        "SAML 1 Attribute Query profile is not configured "
                        + "for relying party "
                        + requestContext.getInboundMessageIssuer()));
                samlResponse = buildErrorResponse(requestContext);
            } else {
                    // The principal is resolved first because the session lookup and the consent
                    // check both key on the resolved name.
                    resolvePrincipal(requestContext);
                String principalName = requestContext.getPrincipalName();

                //
                // Add session reference
                //
                Session idpSession =
                        getSessionManager().getSession(principalName);
                // A session is optional: without one the request still proceeds, just with no
                // authentication method recorded on the context.
                if (idpSession != null) {
                    requestContext.setUserSession(idpSession);
                    // Authentication methods are looked up by the querying relying party's entity
                    // ID, so a method is recorded only if the principal authenticated to that same
                    // relying party.
                    AuthenticationMethodInformation authnInfo =
                                    idpSession.getAuthenticationMethods().get(
                                            requestContext
                                                    .getInboundMessageIssuer());
                    if (authnInfo != null) {
                        requestContext
                                .setPrincipalAuthenticationMethod(authnInfo
                                        .getAuthenticationMethod());
                    }
                }

                //
                // get NameIdentifier from the request.
                ///
                NameIdentifier nameID
                        = requestContext.getSubjectNameIdentifier();

                //
                // if null, it returns error.
                //
                if (nameID == null) {
                    // The status is set before throwing because the ProfileException catch below
                    // only builds the error response from whatever status the context already
                    // holds.
                    requestContext.setFailureStatus(buildStatus(
                        StatusCode.RESPONDER,
                        StatusCode.REQUEST_DENIED, "Cannot get NameIdentifier"));
                    String msg = "Cannot get NameIdentifier from SAML request"
                                    + " from relying party.";
                    log.warn(msg);
                    throw new ProfileException(msg);
                }
                //
                // Whether the transient name identifier has requested or not.
                //
                String format = nameID.getFormat();
                log.debug("NameIdentifier.getFormat()={}", format);

                ArrayList<Statement> statements = new ArrayList<Statement>();
                // equals is called on the constant, so a query with no format (null) takes the
                // consent path instead of failing here.
                if (TRANSIENT.equals(format)) {
                    //
                    // If the name identifier is transient, wthout user consent,
                    // just return attributes.
                    //
                    log.trace("match transient name identifier");

                    // retrieve release attributes.
                    resolveAttributes(requestContext);
                    // This path never opens uApprove storage, which the test confirms by pointing
                    // the configuration at a missing file and still getting attributes.
                    createAttributeStatements(statements, requestContext);
                } else {
                    //
                    // If user consent is enabled, match release attributes with
                    // user consetngs.
                    //
                    log.trace("not match transient name identifier");
                    // principalName can still be null at this point; the consent method checks for
                    // that and then adds no statement.
                    createAttributeStatementsBasedOnUserConsent(
                            statements, requestContext, principalName);
                }
                // When no statement was added (check-always mode, unresolved principal, or a null
                // statement), the list is empty and the response carries Success with no
                // attributes, as the test sees for a check-always user.
                samlResponse = buildResponse(requestContext, statements);
            }
        } catch (ProfileException e) {
            samlResponse = buildErrorResponse(requestContext);
        } catch (UApproveException e) {
            // Storage failures get only a top-level Responder code, with a null second-level code,
            // plus this message, which the test looks for in the response body.
            requestContext.setFailureStatus(buildStatus(
                    StatusCode.RESPONDER,
                    null, "Loginfo access failed."));
            String msg = "Error get attributes for principal "
                                + requestContext.getPrincipalName();
            log.error(msg, e);
            samlResponse = buildErrorResponse(requestContext);
        }

        // encodeResponse and writeAuditLogEntry take only the context, so the response, its ID and
        // its issue instant must be stored on it first; this runs for success and error responses
        // alike.
        requestContext.setOutboundSAMLMessage(samlResponse);
        requestContext.setOutboundSAMLMessageId(samlResponse.getID());
        requestContext.setOutboundSAMLMessageIssueInstant(
                samlResponse.getIssueInstant());
        encodeResponse(requestContext);
        writeAuditLogEntry(requestContext);
    }

    /**
     * Create AttributeStatement, based on user consent.
     * @param statements AttributeStatement
     * @param requestContext uApprove request context.
     * @param principalName principal name
     * @throws UApproveException error
     * @throws ProfileException error
     */
    private void createAttributeStatementsBasedOnUserConsent(
            ArrayList<Statement> statements, 
            AttributeQueryUApproveContext requestContext, String principalName)
            throws UApproveException, ProfileException {

        if (log.isDebugEnabled()) {
            log.debug("resolved principal name: {}",
                    requestContext.getPrincipalName());
        }
        // Without a principal name there is no key for the consent record, so nothing is added to
        // statements and the caller still builds a normal, attribute-free response.
        if (principalName == null) {
            log.error("Could not resolve the name id to principal "
                    + "name. Cannot get the consent mode and all attributes "
                    + "value.");
            return;
        }

        // Storage is set up afresh for each consenting request; a UApproveException from here or
        // from the reads below propagates to processRequest, which turns it into the "Loginfo
        // access failed." status.
        LogInfo storage = getStorage();
        String relyingPartyId = requestContext.getInboundMessageIssuer();
        ConsentMode consentMode
                = storage.getConsentMode(principalName, relyingPartyId);
        if (log.isDebugEnabled()) {
            log.debug("ConsentMode: {}", consentMode.toString());
        }

        // The return comes before resolveAttributes, so in check-always mode attributes are never
        // even resolved.
        if (consentMode == ConsentMode.CHECK_ALWAYS) {
            //
            // If the consent mode is "check always", not send attributes.
            //
            log.info("{}'s current consent mode for {} is \"check always\".",
                    principalName, relyingPartyId);
            return;
        }

        // Resolution has to come before the comparison below, because AttributeDumper reads the
        // resolved attributes from the context.
        resolveAttributes(requestContext);

        // In global mode every resolved attribute is released and the stored per-provider approval
        // is not consulted.
        if (consentMode == ConsentMode.GLOBAL) {
            log.info("{}'s current consent mode for {} is \"global\".",
                    principalName, relyingPartyId);
            //
            // If the consent mode is "global", send all of attributes.
            //
        } else {
            // Any mode other than check-always and global compares the attributes approved for
            // this relying party, stored as one serialized string, against the current ones.
            UserLogInfo userInfo = storage.getData(principalName);
            String approvedAttrs =
                    userInfo.getAttributesForProviderId(relyingPartyId);
            if (log.isDebugEnabled()) {
                log.debug("attributes from uApprove storage: \"{}\"",
                        approvedAttrs);
            }

            // The resolved attributes are converted to uApprove Attribute objects and serialized
            // into the same string form as the stored approval, so the two strings can be compared
            // directly.
            Collection<Attribute> attributes = AttributeDumper
                    .getAttributes( requestContext);
            String currentAttrs =
                    Attribute.serializeAttributeValues(attributes);
            if (log.isDebugEnabled()) {
                log.debug("attributes from DataConnector: \"{}\"",
                        currentAttrs);
            }

            if (!Attribute.compareAttributeRelease(approvedAttrs,
                    currentAttrs)) {
                log.info("Did not match the attributes from "
                        + "DataConnector against the attributes from "
                        + "uApprove storage.");
                // Worked case from the test: bob approved mail and an eduPersonAffiliation whose
                // values have since changed, and never cn; after this removal only mail remains on
                // the context and is released.
                Collection<String> differenceAttributeIds =
                        Attribute.getDifferentAttributeIds(approvedAttrs,
                        currentAttrs);
                log.trace("difference attributes between uApprove "
                        + "storage and DataConnector: \"{}\"",
                        differenceAttributeIds);
                //
                // If not match, remove the difference from user's 
                // request contexts.
                //
                requestContext.removeAttributes(differenceAttributeIds);
            }
        }

        // Reached in global mode and in per-attribute mode, after any removal, so the statement
        // reflects the trimmed attribute map.
        createAttributeStatements(statements, requestContext);
    }

    /**
     * Creates AttributeStatements for the response.
     * 
     * @param statements list the built statement is added to
     * @param requestContext uApprove request context.
     * @throws ProfileException error
     */
    private void createAttributeStatements(ArrayList<Statement> statements, 
            AttributeQueryUApproveContext requestContext) 
                                        throws ProfileException {

        // For SAML 1 the sender-vouches confirmation method is passed with the statement itself.
        AttributeStatement attributeStatement = 
            buildAttributeStatement(requestContext,
                "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches");
        // When no statement is built, nothing is added and the released set is left untouched;
        // otherwise the released set is taken from the current map keys, so it matches any
        // trimming done by consent filtering.
        if (attributeStatement != null) {
            requestContext.setReleasedAttributes(requestContext.getAttributes()
                    .keySet());
            statements.add(attributeStatement);
        }
    }

    /**
     * Reads the storage type from the uApprove configuration on every call and initializes LogInfo
     * with it before fetching the instance; initialize must run before getInstance.
     */
    private LogInfo getStorage() throws UApproveException {
        // Create storage manager
        String storeType = ConfigurationManager.getParam("storageType");
        LogInfo.initialize(storeType);
        return LogInfo.getInstance();
    }

    /**
     * Adds only removeAttributes to the base context; as a non-static inner class it uses the
     * outer handler's log field, and its private method is still callable from the outer class.
     */
    protected class AttributeQueryUApproveContext
            extends AttributeQueryProfileHandler.AttributeQueryContext {
        protected AttributeQueryUApproveContext() {
            super();
        }
        /**
         * Remove the attributes from user's request contexts.
         * @param attributeIds release attribute ids
         */
        private void removeAttributes(Collection<String> attributeIds) {
            log.trace("attributes before removing: \"{}\"", getAttributes());
            // Entries are removed in place from the map getAttributes returns, and that map is
            // then set back; IDs not present are ignored by Map.remove, duplicates are harmless,
            // and an empty collection leaves the map unchanged.
            Map<String, BaseAttribute> attributes = getAttributes();
            for (String attrId : attributeIds) {
                attributes.remove(attrId);
            }
            setAttributes(attributes);
            log.trace("attributes after removing: \"{}\"", getAttributes());
        }
    }
}
