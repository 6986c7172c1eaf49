/*
 * Stand-in for the Shibboleth IdP 2.x common library, which no registry serves: a Spring namespace
 * handler whose parsers are registered by element name.
 */
package edu.internet2.middleware.shibboleth.common.config;

import javax.xml.namespace.QName;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public abstract class BaseSpringNamespaceHandler extends NamespaceHandlerSupport {

    /** Registers the parser for the elements whose local name is that of the given type. */
    protected void registerBeanDefinitionParser(QName type, BeanDefinitionParser parser) {
        registerBeanDefinitionParser(type.getLocalPart(), parser);
    }
}
