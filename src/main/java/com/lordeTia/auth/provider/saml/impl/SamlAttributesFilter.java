/*
 * Turns SAML assertion attributes into plain strings. findValuesOf walks every attribute whose
 * name is in the requested set and collects its values in the map's iteration order. XSString
 * values are read by their value, XSAny values by their text content, and anything else by
 * toString, skipping nulls. findAttributeNames lists the attribute keys and treats a null map as
 * empty.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.springframework.stereotype.Component;

@Component
public class SamlAttributesFilter {
    /**
     * Duplicates are kept, so a role sent twice appears twice in the result; a null attributes map
     * throws NullPointerException at entrySet.
     */
    public ImmutableList<String> findValuesOf(Map<String, List<Object>> attributes, Set<String> attributeNames) {
        ImmutableList.Builder<String> listBuilder = ImmutableList.builder();

        for (Map.Entry<String, List<Object>> e : attributes.entrySet()) {
            String name = e.getKey();
            List<Object> values = e.getValue();

            if (!attributeNames.contains(name) || values.isEmpty()) {
                continue;
            }

            for (Object value : values) {
                if (value instanceof XSString) {
                    String extractedValue = ((XSString) value).getValue();
                    if (extractedValue != null) {
                        listBuilder.add(extractedValue);
                    }
                    // The continue keeps a typed value with null content from falling through to
                    // the toString fallback below.
                    continue;
                }

                if (value instanceof XSAny) {
                    String extractedValue = ((XSAny) value).getTextContent();
                    if (extractedValue != null) {
                        listBuilder.add(extractedValue);
                    }
                    continue;
                }

                if (value != null) {
                    listBuilder.add(value.toString());
                }
            }
        }

        return listBuilder.build();
    }

    public ImmutableSet<String> findAttributeNames(Map<String, List<Object>> attributes) {
        if (attributes == null) {
            return ImmutableSet.of();
        }
        return ImmutableSet.copyOf(attributes.keySet());
    }
}
