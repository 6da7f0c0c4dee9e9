/*
 * Result of a serial request, parsed once in the constructor. The original response text is kept
 * and returned unchanged by toJsonString.
 */
package com.cyderex.services.licensing.client;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

public final class SerialObject extends AbstractLicensingElement {
	
	private final String jsonString;
	
	private String serial;
	
	public static SerialObject fromJson(String source) throws LicensingException {
		return new SerialObject(source);
	}
	
	/**
	 * A root that is not an object raises INVALID_SERIAL, and any other failure raises
	 * UNEXPECTED_ERROR; a missing or non-string "serial" leaves the field null without an error.
	 */
	private SerialObject(String jsonString) throws LicensingException {
		this.jsonString = jsonString;
		try {
			final Object result = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(jsonString);
			if (!(result instanceof JSONObject)) {
				throw new LicensingException("Unable to parse the serial:\n" + jsonString, null, ErrorType.INVALID_SERIAL);
			}
			final JSONObject json = (JSONObject) result;
			final Object serial = json.get("serial");
			if(serial instanceof String) {
				this.serial = (String)serial;
			}
		} catch (LicensingException le) {
			throw le;
		} catch (Throwable t) {
			throw new LicensingException("Serial retrieval failed", t, ErrorType.UNEXPECTED_ERROR);
		}
	}
	
	public String getSerial() {
		return serial;
	}

	@Override
	public String toJsonString() throws LicensingException {
		return this.jsonString;
	}
}
