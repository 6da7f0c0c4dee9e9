/*
 * Lists the product editions and gives each a display name used as its JSON form. The constant
 * name is split at underscores, each word except BPM is capitalized, and the words are joined with
 * spaces, so BPM_PLATFORM_COMMUNITY_EDITION becomes "BPM Platform Community Edition".
 * fromExternalName reverses this by exact match.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

public enum Edition {

    BPM_PLATFORM_COMMUNITY_EDITION,
    BPM_PLATFORM_PROFESSIONAL_EDITION,
    MOBILE_PLATFORM_COMMUNITY_EDITION,
    MOBILE_PLATFORM_PROFESSIONAL_EDITION,
    WEB_PLAFTORM_COMMUNITY_EDITION,
    WEB_PLATFORM_PROFESSIONAL_EDITION,
    ENTERPRISE_PLATFORM;

    private final String externalName;

    private Edition() {
        List<String> parts = Lists.newArrayList();
        for (String s : Splitter.on('_').split(name())) {
            // The BPM acronym is kept upper-case
            if (!"BPM".equals(s)) {
                s = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, s);
            }
            parts.add(s);
        }
        externalName = Joiner.on(' ').join(parts);
    }

    public String getExternalName() {
        return externalName;
    }

    public static Edition fromExternalName(String name) throws LicensingException {
        for (Edition e : values()) {
            // Matching is exact and case-sensitive. A null name matches nothing and ends in the
            // INVALID_EDITION exception.
            if (e.getExternalName().equals(name)) {
                return e;
            }
        }
        throw new LicensingException(String.format("Invalid edition: %s", name),
                null, ErrorType.INVALID_EDITION);
    }
}
