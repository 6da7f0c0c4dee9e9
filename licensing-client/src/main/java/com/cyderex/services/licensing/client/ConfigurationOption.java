/*
 * Names the feature flags and settings an activation can carry, and reads them from an
 * activation's option map by constant name. getBoolean treats a missing activation or value as
 * false, and getEnum falls back to a default constant. The static getConfigurationOption accepts
 * any name and returns its default only when no activation is passed.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.Enums;
import com.google.common.base.Optional;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

public enum ConfigurationOption {

    BASE_VERSION,
    BASE_EDITION,
    BPM_MODELING,
    DATA_SERVICE_MODELING,
    DOMAIN_MODELING,
    ENABLE_WP8,
    ENABLE_WINDOWS_MOBILE,
    ENTERPRISE_MODELING,
    EXTERNAL_CLOUD_BACK_END_DEPLOYMENT,
    EXTERNAL_CLOUD_BPM_DEPLOYMENT,
    EXTERNAL_CLOUD_WEB_DEPLOYMENT,
    EXTERNAL_CLOUD_MOBILE_BACK_END_DEPLOYMENT,
    GENERATED_CODE,
    INTERNET_CONNECTION_REQUIRED,
    LOCAL_TOMCAT,
    LICENSE_TYPE,
    LOCAL_BACK_END_PRODUCTION_DEPLOYMENT,
    LOCAL_BACK_END_TESTING_DEPLOYMENT,
    LOCAL_BPM_PRODUCTION_DEPLOYMENT,
    LOCAL_BPM_TESTING_DEPLOYMENT,
    LOCAL_MOBILE_BACK_END_PRODUCTION_DEPLOYMENT,
    LOCAL_MOBILE_BACK_END_TESTING_DEPLOYMENT,
    LOCAL_WEB_PRODUCTION_DEPLOYMENT,
    LOCAL_WEB_TESTING_DEPLOYMENT,
    LOG_VIEW,
    MOBILE_DEVELOPER_APP,
    MOBILE_LOCAL_EMULATOR,
    MOBILE_BUILD,
    MOBILE_OFFLINE_SUPPORT,
    MOBILE_UI_MODELING,
    MOBILE_CUSTOM_STYLE,
    MOBILE_CUSTOM_COMPONENTS,
    SERVICE_MODELING,
    SOURCE_CODE,
    TEAM_WORKING,
    UPDATE_CHECK,
    CYDEREX_CLOUD_BACK_END_PRODUCTION_DEPLOYMENT,
    CYDEREX_CLOUD_BACK_END_TESTING_DEPLOYMENT,
    CYDEREX_CLOUD_BPM_PRODUCTION_DEPLOYMENT,
    CYDEREX_CLOUD_BPM_TESTING_DEPLOYMENT,
    CYDEREX_CLOUD_MOBILE_BACK_END_PRODUCTION_DEPLOYMENT,
    CYDEREX_CLOUD_MOBILE_BACK_END_TESTING_DEPLOYMENT,
    CYDEREX_CLOUD_WEB_PRODUCTION_DEPLOYMENT,
    CYDEREX_CLOUD_WEB_TESTING_DEPLOYMENT,
    CYDEREX_COMMANDS,
    WEB_APP_EXPIRATION,
    WEB_CUSTOM_COMPONENTS,
    WEB_CUSTOM_STYLE,
    WEB_LOCAL_EMULATOR,
    WEB_UI_MODELING;

    public boolean getBoolean(@Nullable ActivationObject activation) {
        if (activation == null) {
            return false;
        }
        Object option = activation.getConfigurationOption(this);
        if (option == null) {
            return false;
        }
        // Accepts a Boolean true or any value whose text equals "true" ignoring case, so "TRUE"
        // enables the option while "yes" or 1 do not.
        return Boolean.TRUE.equals(option) || "true".equalsIgnoreCase(option.toString());
    }

    public <T extends Enum<T>> T getEnum(Class<T> enumClass, @Nullable ActivationObject activation) {
        if (activation != null) {
            Object option = activation.getConfigurationOption(this);
            if (option != null) {
                // Matches the exact, case-sensitive constant name. An unknown value falls through
                // to the fallback scan.
                Optional<T> constant = Enums.getIfPresent(enumClass, option.toString());
                if (constant.isPresent()) {
                    return constant.get();
                }
            }
        }
        // Looks for a constant whose field carries DefaultValue, and otherwise returns the first
        // declared constant. For LicenseType both paths give COMMERCIAL. An enum with no constants
        // would throw ArrayIndexOutOfBoundsException.
        for (T constant : enumClass.getEnumConstants()) {
            Field f = Enums.getField(constant);
            if (f.getAnnotation(DefaultValue.class) != null) {
                return constant;
            }
        }
        return enumClass.getEnumConstants()[0];
    }

    /**
     * defaultValue is used only when activation is null. An activation that lacks the option
     * yields null, not the default.
     */
    public static Object getConfigurationOption(String name,
            @Nullable ActivationObject activation, Object defaultValue) {
        if (activation == null) {
            return defaultValue;
        }
        return activation.getConfigurationOption(name);
    }
}
