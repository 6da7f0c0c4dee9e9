/*
 * Checks a serial and an edition name from the command line, builds an activation request and
 * prints it both readably and encoded, then tries online activation and a license-type lookup, and
 * ends by asking an updates client for its status against one URL. A bad serial format or an
 * unknown edition name ends the run with exit status 1. A refusal from the licensing service is
 * only printed, so every later step still runs. The activation stays null when activation is
 * refused, and the license-type option is then read from that null activation.
 */
package com.cyderex.services.example;

import com.cyderex.services.licensing.client.ActivationObject;
import com.cyderex.services.licensing.client.ActivationRequest;
import com.cyderex.services.licensing.client.Activations;
import com.cyderex.services.licensing.client.ConfigurationOption;
import com.cyderex.services.licensing.client.Edition;
import com.cyderex.services.licensing.client.LicenseType;
import com.cyderex.services.licensing.client.LicenseTypeRequest;
import com.cyderex.services.licensing.client.LicensingClient;
import com.cyderex.services.licensing.client.LicensingException;
import com.cyderex.services.updates.client.UpdatesClient;

import java.sql.Date;
import java.util.Collections;

/**
 * A caller's use of both clients. Arguments: username, password, serial, edition's external name, version,
 * updates URL. The licensing URLs come from the client's own system properties.
 */
public final class Example {

	public static void main(String[] args) throws LicensingException {
		String username = args[0];
		String password = args[1];
		String serial = args[2];
		String version = args[4];
		// Format and checksum are both checked: the tests show that a valid serial with only its
		// last character changed fails, and so does one without hyphens.
		if (!Activations.checkSerialFormat(serial)) {
			System.out.println("Invalid serial: " + serial);
			System.exit(1);
		}
		System.out.println("Serial format: valid");
		// Starts as null only so the compiler accepts its use after the try. System.exit in the
		// catch means it is never null past the catch.
		Edition edition = null;
		try {
			edition = Edition.fromExternalName(args[3]);
		} catch (LicensingException e) {
			System.out.println(e.getErrorLabel());
			System.exit(1);
		}
		System.out.println("Edition: " + edition);

		ActivationRequest request = new ActivationRequest();
		request.setUsername(username);
		request.setPassword(password);
		request.setSerial(serial);
		// java.sql.Date is used because the request writes its date as year-month-day, such as
		// "2026-12-11", with no time part.
		request.setDate(new Date(System.currentTimeMillis()));
		request.setEdition(edition);
		request.setVersion(version);
		// Fills the request's info field, which the tests show contains "java.version".
		request.setDefaultInfo();
		// toString masks the password as ******, so printing the request does not show it. The
		// JSON and encoded forms still carry it in clear.
		System.out.println("Activation request: " + request);
		// The encoded form is the Base64 of the request's JSON in UTF-8.
		System.out.println("Offline activation request: " + request.toEncodedString());

		LicensingClient client = LicensingClient.newClient();
		ActivationObject activation = null;
		// A refusal is caught here so that the license-type lookup and the updates check still
		// run.
		try {
			activation = client.activate(request);
			System.out.println("Activation: " + activation);
		} catch (LicensingException e) {
			System.out.println("Activation refused: " + e.getErrorLabel());
		}
		LicenseTypeRequest licenseTypeRequest = new LicenseTypeRequest();
		licenseTypeRequest.setSerial(serial);
		licenseTypeRequest.setEdition(edition);
		licenseTypeRequest.setVersion(version);
		try {
			System.out.println("License type: " + client.getLicenseType(licenseTypeRequest).getLicenseType());
		} catch (LicensingException e) {
			System.out.println("License type refused: " + e.getErrorLabel());
		}
		// activation may still be null here. The tests show getEnum with a null activation gives
		// COMMERCIAL.
		System.out.println("License type option: "
				+ ConfigurationOption.LICENSE_TYPE.getEnum(LicenseType.class, activation));

		// Only one URL is given. The updates tests show getStatus returns NO_UPDATES when no URL
		// answers, rather than throwing.
		UpdatesClient updatesClient = UpdatesClient.newBuilder().version(version)
				.urls(Collections.singletonList(args[5])).build();
		System.out.println("Updates: " + updatesClient.getStatus());
	}
}
