/*
 * Parses a license-type response, keeping the raw JSON for toJsonString and mapping its
 * licenseType key to the enum. No signature is checked here. A payload that is not a JSON object
 * throws INVALID_SERIAL, and any other failure is reported as UNEXPECTED_ERROR.
 */
package com.cyderex.services.licensing.client;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

public final class LicenseTypeObject extends AbstractLicensingElement {

    private final String jsonString;
    private LicenseType licenseType;

    public static LicenseTypeObject fromJson(String json) throws LicensingException {
        return new LicenseTypeObject(json);
    }

    private LicenseTypeObject(String json) throws LicensingException {
        this.jsonString = json;
        try {
            JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
            Object parsedObject = parser.parse(json);
            if (!(parsedObject instanceof JSONObject)) {
                throw new LicensingException("Unable to parse the license type:\n" + json, null, ErrorType.INVALID_SERIAL);
            }
            JSONObject jsonObject = (JSONObject) parsedObject;
            Object value = jsonObject.get("licenseType");
            // A missing or non-string licenseType leaves the field null. A string that is not an
            // exact constant name makes valueOf throw IllegalArgumentException, reported as
            // UNEXPECTED_ERROR.
            if (value instanceof String) {
                licenseType = LicenseType.valueOf((String) value);
            }
        } catch (LicensingException e) {
            throw e;
        } catch (Throwable e) {
            throw new LicensingException("License type retrieval failed", e, ErrorType.UNEXPECTED_ERROR);
        }
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public String toJsonString() throws LicensingException {
        return jsonString;
    }
}
