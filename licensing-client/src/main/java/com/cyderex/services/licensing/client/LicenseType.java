/*
 * License kinds that a license-type response can name; COMMERCIAL carries the DefaultValue marker.
 */
package com.cyderex.services.licensing.client;

public enum LicenseType {

    @DefaultValue
    COMMERCIAL,
    ACADEMIC;
}
