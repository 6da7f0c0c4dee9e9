/*
 * Base for the licensing payload classes. getFields collects the concrete subclass's private
 * fields by reflection, and subclasses use that list to fill themselves from JSON or to write
 * themselves out. toString dumps the same fields and masks one named password. Each subclass
 * supplies its own toJsonString.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * package-private
 */
abstract class AbstractLicensingElement {

    /**
     * Returns only fields declared directly on the runtime class, so inherited fields are
     * excluded, and only private ones. setAccessible lets callers read and write them. The order
     * is whatever getDeclaredFields gives, which the JVM does not guarantee.
     */
    protected final Iterable<Field> getFields() {
        List<Field> fields = Lists.newArrayList();
        for (Field f : getClass().getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isPrivate(mod)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    public abstract String toJsonString() throws LicensingException;

    @Override
    public final String toString() {
        MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        for (Field f : getFields()) {
            try {
                String name = f.getName();
                Object value = f.get(this);
                // Masking keeps the length: a six-character password prints as six asterisks. A
                // password field that is not a String is printed unmasked.
                if ("password".equals(name) && value instanceof String) {
                    value = Strings.repeat("*", ((String) value).length());
                }
                h = h.add(name, value);
            } catch (IllegalAccessException e) {
                // ignore
            }
        }
        return h.toString();
    }
}
