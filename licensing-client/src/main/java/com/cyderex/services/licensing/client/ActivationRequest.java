/*
 * Holds a mutable activation request that callers fill through setters. toJsonString writes every
 * private field under its own name, with the date as yyyy-MM-dd and the edition as its external
 * name, and toEncodedString wraps that JSON in chunked Base64. setDefaultInfo fills info with OS
 * and JVM details.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.Charsets;
import com.google.common.base.StandardSystemProperty;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;

public final class ActivationRequest extends AbstractLicensingElement {

    private String username;
    private String password;
    private String serial;
    /**
     * This is java.sql.Date, per the import, which extends java.util.Date, so the formatter in
     * toJsonString accepts it.
     */
    private Date date;
    private Edition edition;
    private String version;
    private String buildId;
    private List<String> macAddresses;
    /**
     * setDefaultInfo stores a serialized JSON object here, so it goes out as an escaped string
     * value, not as a nested object.
     */
    private String info;

    public ActivationRequest() {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Package private
     */
    String getPassword() {
        return password;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setMacAddresses(List<String> macAddresses) {
        this.macAddresses = macAddresses;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setDefaultInfo() {
        JSONObject info = new JSONObject();

        // A system property that is unset gives null, which is written as a JSON null entry.
        info.put("os.username", StandardSystemProperty.USER_NAME.value());
        info.put("os.name", StandardSystemProperty.OS_NAME.value());
        info.put("os.arch", StandardSystemProperty.OS_ARCH.value());
        info.put("os.version", StandardSystemProperty.OS_VERSION.value());

        info.put("java.version", StandardSystemProperty.JAVA_VERSION.value());
        info.put("java.vendor", StandardSystemProperty.JAVA_VENDOR.value());
        info.put("java.vm.name", StandardSystemProperty.JAVA_VM_NAME.value());

        setInfo(info.toJSONString());
    }

    @Override
    public String toJsonString() throws LicensingException {
        JSONObject json = new JSONObject();
        for (Field f : getFields()) {
            // Unset fields are still written, as JSON null. Dates are formatted in the JVM's
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Object value = f.get(this);
                if (value instanceof Date) {
                    value = sdf.format(value);
                } else if (value instanceof Edition) {
                    value = ((Edition) value).getExternalName();
                }
                json.put(f.getName(), value);
            } catch (IllegalAccessException e) {
                throw new LicensingException("Unable to extract value of field " + f.getName(), null,
                        ErrorType.INVALID_ACTIVATION_REQUEST);
            }
        }
        return json.toJSONString();
    }

    public String toEncodedString() throws LicensingException {
        byte[] bytes = toJsonString().getBytes(Charsets.UTF_8);
        // Chunked output breaks the text into 76-character lines separated by CRLF.
        byte[] encodedBytes = Base64.encodeBase64(bytes, true, false);
        return new String(encodedBytes, Charsets.UTF_8);
    }
}
