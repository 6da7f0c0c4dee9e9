package com.cyderex.services.licensing.client;

import com.google.common.base.StandardSystemProperty;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.minidev.json.JSONObject;

/**
 * Mutable serial request filled through setters and serialized by reflection over the fields
 * returned by getFields(). Each field becomes a JSON key with its value; dates and editions are
 * converted to strings first.
 */
public final class SerialRequest extends AbstractLicensingElement {

	private String username;
	private String password;
	private Date date;
	private Edition edition;
	private String version;
	private String buildId;
	private String info;

	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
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
	
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Replaces info with a JSON string of the local user, OS and JVM properties. Because info is a
	 * String, this JSON is embedded in the request as an escaped string value, not as a nested
	 * object.
	 */
	public void setDefaultInfo() {
		JSONObject json = new JSONObject();
		json.put("os.username", StandardSystemProperty.USER_NAME.value());
		json.put("os.name", StandardSystemProperty.OS_NAME.value());
		json.put("os.arch", StandardSystemProperty.OS_ARCH.value());
		json.put("os.version", StandardSystemProperty.OS_VERSION.value());
		json.put("java.version", StandardSystemProperty.JAVA_VERSION.value());
		json.put("java.vendor", StandardSystemProperty.JAVA_VENDOR.value());
		json.put("java.vm.name", StandardSystemProperty.JAVA_VM_NAME.value());
		setInfo(json.toJSONString());
	}
	
	@Override
	public String toJsonString() throws LicensingException {
		JSONObject result = new JSONObject();
		for (Field f : getFields()) {
			// Locale.US keeps the year-month-day output free of locale-specific digits.
			final SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			try {
				Object v = f.get(this);
				// An unset field is still written, with a null value; any value that is not a Date
				// or Edition is put unchanged.
				if (v instanceof Date) {
					v = dtFormat.format(v);
				} else if (v instanceof Edition) {
					v = ((Edition) v).getExternalName();
				}
				// The key is the Java field name, for example "buildId".
				result.put(f.getName(), v);
			} catch (IllegalAccessException e) {
				// An inaccessible field aborts the whole serialization with
				// INVALID_SERIAL_REQUEST.
				throw new LicensingException("Unable to extract value of field " + f.getName(), null, ErrorType.INVALID_SERIAL_REQUEST);
			}
		}
		return result.toJSONString();
	}
}
