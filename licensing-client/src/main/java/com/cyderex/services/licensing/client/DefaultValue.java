/*
 * Marker for enum constants that ConfigurationOption.getEnum looks for when choosing a fallback
 * value.
 */
package com.cyderex.services.licensing.client;

@interface DefaultValue {}
