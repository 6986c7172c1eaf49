/* Stand-in for the consent library, which no registry serves. */
package ch.SWITCH.aai.uApprove.idpplugin;

import ch.SWITCH.aai.uApprove.components.Attribute;

import edu.internet2.middleware.shibboleth.common.attribute.BaseAttribute;
import edu.internet2.middleware.shibboleth.idp.profile.BaseSAMLProfileRequestContext;

import java.util.ArrayList;
import java.util.Collection;

public class AttributeDumper {

    /** @return the attributes that the request context holds */
    public static Collection<Attribute> getAttributes(BaseSAMLProfileRequestContext<?, ?, ?> requestContext) {
        Collection<Attribute> attributes = new ArrayList<Attribute>();
        for (BaseAttribute attribute : requestContext.getAttributes().values()) {
            attributes.add(new Attribute(attribute.getId(), attribute.getValues()));
        }
        return attributes;
    }
}
