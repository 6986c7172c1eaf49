/*
 * Stand-in for the consent library, which no registry serves. Its serialized form of attributes is
 * "id=value,value;id=value", ids and values sorted.
 */
package ch.SWITCH.aai.uApprove.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Attribute {

    private final String id;

    private final Collection<String> values;

    public Attribute(String id, Collection<String> values) {
        this.id = id;
        this.values = values;
    }

    public static String serializeAttributeValues(Collection<Attribute> attributes) {
        Map<String, Set<String>> sorted = new TreeMap<String, Set<String>>();
        for (Attribute attribute : attributes) {
            sorted.put(attribute.id, new TreeSet<String>(attribute.values));
        }
        StringBuilder serialized = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : sorted.entrySet()) {
            if (serialized.length() > 0) {
                serialized.append(';');
            }
            serialized.append(entry.getKey()).append('=');
            String separator = "";
            for (String value : entry.getValue()) {
                serialized.append(separator).append(value);
                separator = ",";
            }
        }
        return serialized.toString();
    }

    /** @return true when every current attribute was approved with the same values */
    public static boolean compareAttributeRelease(String approved, String current) {
        return getDifferentAttributeIds(approved, current).isEmpty();
    }

    /** @return the ids of the current attributes that were not approved with the same values */
    public static Collection<String> getDifferentAttributeIds(String approved, String current) {
        Map<String, Set<String>> approvedValues = parse(approved);
        Collection<String> different = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> entry : parse(current).entrySet()) {
            if (!entry.getValue().equals(approvedValues.get(entry.getKey()))) {
                different.add(entry.getKey());
            }
        }
        return different;
    }

    private static Map<String, Set<String>> parse(String serialized) {
        Map<String, Set<String>> attributes = new TreeMap<String, Set<String>>();
        if (serialized != null && !serialized.isEmpty()) {
            for (String attribute : serialized.split(";")) {
                String[] idAndValues = attribute.split("=", 2);
                attributes.put(idAndValues[0], new TreeSet<String>(
                        Arrays.asList(idAndValues.length > 1 ? idAndValues[1].split(",") : new String[0])));
            }
        }
        return attributes;
    }
}
