/*
 * Checks a serial's shape and checksum locally. A valid serial has four dash-separated groups of
 * five characters, drawn from uppercase letters except O and digits 1 to 9, and its last two
 * characters must be digits equal to a checksum of the first eighteen.
 */
package com.cyderex.services.licensing.client;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public final class Activations {

    private static final Pattern SERIAL_FORMAT = Pattern.compile("^([A-NP-Z1-9]{5})-([A-NP-Z1-9]{5})-([A-NP-Z1-9]{5})-([A-NP-Z1-9]{3}[0-9]{2})$");

    public static boolean checkSerialFormat(String serial) {
        if (serial == null) {
            return false;
        }
        if (!SERIAL_FORMAT.matcher(serial).matches()) {
            return false;
        }
        serial = serial.replace("-", "");
        int checksum = 0;
        try {
            // With the dashes removed the serial is 20 characters long. XOR over the first 18
            // ASCII bytes stays below 128, then is reduced modulo 99 and zero-padded. An XOR of 7
            // requires the ending "07", and 105 requires "06".
            for (byte b : serial.substring(0, 18).getBytes("UTF-8")) {
                checksum = checksum ^ b;
            }
            String checksumFormatted = String.format("%02d", checksum % 99);
            return checksumFormatted.equals(serial.substring(18));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }
}
