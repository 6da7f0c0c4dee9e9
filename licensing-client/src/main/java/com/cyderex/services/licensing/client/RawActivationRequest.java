/*
 * Activation request built from JSON text supplied by the caller, which is sent exactly as given.
 * The getters parse the text again on each call to read single string fields.
 */
package com.cyderex.services.licensing.client;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

public final class RawActivationRequest extends AbstractLicensingElement {

	private final String jsonString;

	public RawActivationRequest(String jsonString) {
			this.jsonString = jsonString;
	}
	
	public String getSerial() throws LicensingException {
		return getField("serial");
	}

	public String getPassword() throws LicensingException {
		return getField("password");
	}
	
	public String getEdition() throws LicensingException {
		return getField("edition");
	}
	
	/**
	 * Returns the field only if the text parses to an object and the value is a string; a missing
	 * or non-string field, a non-object root or a parse error all raise
	 * INVALID_ACTIVATION_REQUEST.
	 */
	private String getField(String fieldName) throws LicensingException {
		try {
			final Object result = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(jsonString);
			if (result instanceof JSONObject) {
				Object field = ((JSONObject) result).get(fieldName);
				if (field instanceof String) {
					return (String) field;
				}
			}
			throw new LicensingException("Unable to parse the activation request:\n" + jsonString, null, ErrorType.INVALID_ACTIVATION_REQUEST);
		} catch (Throwable t) {
			throw new LicensingException("Unable to parse the activation request:\n" + jsonString, t, ErrorType.INVALID_ACTIVATION_REQUEST);
		}
	}

	@Override
	public String toJsonString() throws LicensingException {
		// No validation happens here, so malformed text is still posted by activate.
		return this.jsonString;
	}
}
