/*
 * Registers the parsers for two element types in the UApprove profile-handler namespace. Each
 * registration pairs one parser with that parser's own SCHEMA_TYPE, so the element name and its
 * handling are set in one place.
 */
package jp.obtavia.shibboleth.idp.config.profile;

import edu.internet2.middleware.shibboleth.common.config.BaseSpringNamespaceHandler;

import jp.obtavia.shibboleth.idp.config.profile.saml1.SAML1AttributeQueryUApproveProfileHandlerBeanDefinitionParser;
import jp.obtavia.shibboleth.idp.config.profile.saml2.SAML2AttributeQueryUApproveProfileHandlerBeanDefinitionParser;

/**
 * A pass through namespace handler for UApprove profile handler settings.
 */
public class UApproveProfileHandlerNamespaceHandler extends BaseSpringNamespaceHandler {

    /** Namespace for this handler. */
    public static final String NAMESPACE = "http://www.obtavia.jp/ns/uapprove-jp/profile-handler";

    /** {@inheritDoc} */
    public void init() {
        // A SAML1AttributeQueryUApprove element is routed to the parser that builds the SAML 1
        // query handler bean.
        registerBeanDefinitionParser(SAML1AttributeQueryUApproveProfileHandlerBeanDefinitionParser.SCHEMA_TYPE, 
            new SAML1AttributeQueryUApproveProfileHandlerBeanDefinitionParser());
        // A SAML2AttributeQueryUApprove element is routed to the parser that builds the SAML 2
        // query handler bean.
        registerBeanDefinitionParser(SAML2AttributeQueryUApproveProfileHandlerBeanDefinitionParser.SCHEMA_TYPE, 
            new SAML2AttributeQueryUApproveProfileHandlerBeanDefinitionParser());
        
    }
}
