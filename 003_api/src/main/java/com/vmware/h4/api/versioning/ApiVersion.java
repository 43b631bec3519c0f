/*
 * Holds the API's media-type strings and version numbers and decides which version a request is
 * served. Supported versions come from the JSON media types by pulling out their number with
 * VERSION_PATTERN, giving 4.5, 4.6 and 4.7 in that order. negotiateVersion maps any input onto
 * that list, and the isSupported checks compare list positions against Since and Until values.
 */
package com.vmware.h4.api.versioning;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiVersion {

    public static final String LATEST_VERSION = "application/json;charset=UTF-8";

    public static final String H4_V4_5 = "application/vnd.vmware.h4-v4.5+json;charset=UTF-8";
    public static final String H4_V4_6 = "application/vnd.vmware.h4-v4.6+json;charset=UTF-8";
    public static final String H4_V4_7 = "application/vnd.vmware.h4-v4.7+json;charset=UTF-8";

    public static final String H4_V4_5_BINARY = "application/vnd.vmware.h4-v4.5+octet-stream;charset=UTF-8";
    public static final String H4_V4_6_BINARY = "application/vnd.vmware.h4-v4.6+octet-stream;charset=UTF-8";
    public static final String H4_V4_7_BINARY = "application/vnd.vmware.h4-v4.7+octet-stream;charset=UTF-8";

    public static final String H4_TSV = "text/tab-separated-values;charset=UTF-8";
    public static final String H4_V4_5_TSV = "text/vnd.vmware.h4-v4.5+tab-separated-values;charset=UTF-8";
    public static final String H4_V4_6_TSV = "text/vnd.vmware.h4-v4.6+tab-separated-values;charset=UTF-8";
    public static final String H4_V4_7_TSV = "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8";

    public static final String H4_HTML = "text/html;charset=UTF-8";
    public static final String H4_V4_5_HTML = "text/vnd.vmware.h4-v4.5+html;charset=UTF-8";
    public static final String H4_V4_6_HTML = "text/vnd.vmware.h4-v4.6+html;charset=UTF-8";
    public static final String H4_V4_7_HTML = "text/vnd.vmware.h4-v4.7+html;charset=UTF-8";

    public static final String CURRENT_VERSION = H4_V4_7;
    public static final String CURRENT_BINARY_VERSION = H4_V4_7_BINARY;
    public static final String CURRENT_TSV_VERSION = H4_V4_7_TSV;
    public static final String CURRENT_HTML_VERSION = H4_V4_7_HTML;

    public static final String V3_5 = "3.5";
    public static final String V4 = "4";
    public static final String V4_1 = "4.1";
    public static final String V4_2 = "4.2";
    public static final String V4_3 = "4.3";
    public static final String V4_4 = "4.4";
    public static final String V4_5 = "4.5";
    public static final String V4_6 = "4.6";
    public static final String V4_7 = "4.7";

    public static final String CURRENT_VERSION_NUMBER = V4_7;
    public static final String PREVIOUS_VERSION_NUMBER = V4_6;

    /**
     * The order here defines version order for the since and until checks, and SUPPORTED_VERSIONS
     * is derived from this list.
     */
    public static final List<String> SUPPORTED_JSON_CONTENT_TYPES = Arrays.asList(
        H4_V4_5,
        H4_V4_6,
        H4_V4_7
    );

    public static final List<String> SUPPORTED_TSV_CONTENT_TYPES = Arrays.asList(
            H4_V4_5_TSV,
            H4_V4_6_TSV,
            H4_V4_7_TSV
    );

    /**
     * The optional h4-v prefix lets find start right at the version inside a media type; the group
     * takes digits, an optional dot and more digits.
     */
    public static Pattern VERSION_PATTERN = Pattern.compile("(?:h4-v)?(\\d+\\.?\\d*)");

    /**
     * find returns the first digit run, so h4-v4.6+json gives 4.6 and a bare 4.6 stays 4.6; a
     * string with no digit throws IllegalArgumentException.
     */
    public static String normalizeVersion(String version) {
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException("Could not extract version from " + version);
        }
    }

    /**
     * h4-v4.2 normalizes to 4.2, is not listed, and yields 4.7; for the plain JSON media type the
     * first digit run is the 8 of UTF-8, so it also yields 4.7.
     */
    public static String negotiateVersion(String apiVersion) {
        String negotiatedVersionNumber = CURRENT_VERSION_NUMBER;
        apiVersion = normalizeVersion(apiVersion);
        if (SUPPORTED_VERSIONS.contains(apiVersion)) {
            negotiatedVersionNumber = apiVersion;
        }

        return negotiatedVersionNumber;
    }

    /**
     * A missing annotation places no limit on the version.
     */
    public static boolean isSupported(Since since, String acceptedVersion) {
        if (since == null) {
            return true;
        }
        return isValidSince(since.value(), acceptedVersion);
    }

    public static boolean isSupported(Until until, String acceptedVersion) {
        if (until == null) {
            return true;
        }
        return isValidUntil(until.value(), acceptedVersion);
    }

    public static boolean isSupported(Since since, Until until, String acceptedVersion) {
        return isSupported(since, acceptedVersion) && isSupported(until, acceptedVersion);
    }

    /**
     * Compares list positions, so accepted must already be normalized; since 4.6 with accepted 4.7
     * gives 1 <= 2, true, and an unlisted since value has index -1 and always passes.
     */
    public static boolean isValidSince(String since, String acceptedVersion) {
        return SUPPORTED_VERSIONS.indexOf(since) <= SUPPORTED_VERSIONS.indexOf(acceptedVersion);
    }

    /**
     * Until 4.6 with accepted 4.7 gives 1 >= 2, false; an unlisted until value has index -1 and
     * fails unless the accepted version is unlisted too.
     */
    public static boolean isValidUntil(String until, String acceptedVersion) {
        return SUPPORTED_VERSIONS.indexOf(until) >= SUPPORTED_VERSIONS.indexOf(acceptedVersion);
    }

    public static List<String> mkSupportedVersions() {
        return SUPPORTED_JSON_CONTENT_TYPES.stream().map(v -> normalizeVersion(v)).collect(Collectors.toList());
    }

    /**
     * Declared last because static fields initialize in text order and this call reads the JSON
     * list and pattern above; placed earlier it would see null.
     */
    public static final List<String> SUPPORTED_VERSIONS = mkSupportedVersions();
}
