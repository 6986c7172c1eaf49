/*
 * Stand-in for the Shibboleth IdP 2.x, which no registry serves: the parser of a profile handler
 * element. Its bean takes the class that the subclass gives and the settings of the host's abstract
 * bean PROFILE_HANDLER_DEFAULTS.
 */
package edu.internet2.middleware.shibboleth.idp.config.profile.saml2;

import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

public abstract class AbstractSAML2ProfileHandlerBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    /** Name of the host's abstract bean with the settings that every profile handler shares. */
    public static final String PROFILE_HANDLER_DEFAULTS = "shibboleth.ProfileHandlerDefaults";

    /** {@inheritDoc} */
    protected String getParentName(Element element) {
        return PROFILE_HANDLER_DEFAULTS;
    }
}
