/*
 * Categories attached to LicensingException by the licensing classes, each with a short
 * human-readable label returned by getLabel.
 */
package com.cyderex.services.licensing.client;

public enum ErrorType {

    CONNECTION_REFUSED("Connection error"),
    CONNECTION_TIMEOUT("Connection timeout"),
    INVALID_ACTIVATION("Invalid activation"),
    INVALID_ACTIVATION_REQUEST("Invalid activation request"),
    INVALID_EDITION("Invalid edition"),
    INVALID_SERIAL("Invalid serial"),
    INVALID_SERIAL_REQUEST("Invalid serial request"),
    INVALID_LICENSE_TYPE_REQUEST("Invalid license type request"),
    INVALID_SIGNATURE("Invalid signature"),
    UNEXPECTED_ERROR("Unexpected error");

    private final String label;

    private ErrorType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
