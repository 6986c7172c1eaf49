/*
 * Turns a SAML2AttributeQueryUApprove element in the UApprove namespace into a Spring bean
 * definition for the SAML 2 attribute query UApprove profile handler. Only the bean class is
 * chosen here, and the remaining parsing comes from the inherited base parser.
 */
package jp.obtavia.shibboleth.idp.config.profile.saml2;

import edu.internet2.middleware.shibboleth.idp.config.profile.saml2.AbstractSAML2ProfileHandlerBeanDefinitionParser;

import javax.xml.namespace.QName;

import jp.obtavia.shibboleth.idp.config.profile.UApproveProfileHandlerNamespaceHandler;
import jp.obtavia.shibboleth.idp.profile.saml2.AttributeQueryUApproveProfileHandler;

import org.w3c.dom.Element;

/**
 * A  Bean definition parser for Shibboleth IdP Attributequery Profile Handler.
 * 
 * <pre>
 * 
 *           &lt;ph:SAML2AttributeQueryUApprove id="AttributeQueryUApprove" />
 *                     
 * </pre>
 */
public class SAML2AttributeQueryUApproveProfileHandlerBeanDefinitionParser 
    extends AbstractSAML2ProfileHandlerBeanDefinitionParser {

    /** Schema type. */
    public static final QName SCHEMA_TYPE = new QName(
            UApproveProfileHandlerNamespaceHandler.NAMESPACE, 
            "SAML2AttributeQueryUApprove");

    /** {@inheritDoc} */
    protected Class getBeanClass(Element element) {
        // The element is not read, so every matching element produces a bean of this same class,
        // taken from the saml2 profile package.
        return AttributeQueryUApproveProfileHandler.class;
    }

}
