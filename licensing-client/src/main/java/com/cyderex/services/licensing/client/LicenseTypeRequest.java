/*
 * Builds a license-type query for a serial. Setters fill serial, edition and version, and
 * toJsonString emits each private field under its own name, with the edition replaced by its
 * external name. Unset fields are written as JSON null.
 */
package com.cyderex.services.licensing.client;

import java.lang.reflect.Field;

import net.minidev.json.JSONObject;

public final class LicenseTypeRequest extends AbstractLicensingElement {

    private String serial;
    private Edition edition;
    private String version;

    public LicenseTypeRequest() {
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toJsonString() throws LicensingException {
        JSONObject json = new JSONObject();
        for (Field f : getFields()) {
            try {
                Object value = f.get(this);
                if (value instanceof Edition) {
                    value = ((Edition) value).getExternalName();
                }
                json.put(f.getName(), value);
            } catch (IllegalAccessException e) {
                throw new LicensingException("Unable to extract value of field " + f.getName(), null,
                        ErrorType.INVALID_LICENSE_TYPE_REQUEST);
            }
        }
        return json.toJSONString();
    }
}
