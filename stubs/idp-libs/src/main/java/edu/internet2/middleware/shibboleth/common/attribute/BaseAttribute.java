/* Stand-in for the Shibboleth IdP 2.x common library, which no registry serves: an attribute and its values. */
package edu.internet2.middleware.shibboleth.common.attribute;

import java.util.List;

public class BaseAttribute {

    private final String id;

    private final List<String> values;

    public BaseAttribute(String id, List<String> values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public List<String> getValues() {
        return values;
    }

    public String toString() {
        return id + "=" + values;
    }
}
