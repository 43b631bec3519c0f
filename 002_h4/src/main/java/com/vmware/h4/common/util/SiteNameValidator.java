/*
 * Rejects site names that are empty or contain anything but word characters and hyphens, raising
 * BadUserInput for the localSite field.
 */
package com.vmware.h4.common.util;

import com.vmware.h4.api.error.exceptions.BadUserInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteNameValidator {

    private final Pattern siteNamePattern;

    public SiteNameValidator() {
        siteNamePattern = Pattern.compile("^[\\w\\d-]+$");
    }

    public void validateSiteName(String siteName) {
        Matcher matcher = siteNamePattern.matcher(siteName);
        if (!matcher.find()) {
            throw new BadUserInput("localSite", siteName);
        }
    }
}
