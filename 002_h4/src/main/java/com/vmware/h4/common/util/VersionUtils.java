/*
 * Picks the response content type for JSON or TSV endpoints from the request's Accept header. If a
 * supported media type has the same type and subtype, it is returned with its own parameters;
 * anything else falls back to the current-version string passed in.
 */
package com.vmware.h4.common.util;

import com.vmware.h4.api.versioning.ApiVersion;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Util for version resolving for {@link MediaType} API based versioning
 */
public class VersionUtils {
    private static final List<MediaType > SUPPORTED_JSON_API_VERSIONS =
            MediaType.parseMediaTypes(ApiVersion.SUPPORTED_JSON_CONTENT_TYPES);
    private static final List<MediaType > SUPPORTED_TSV_API_VERSIONS =
            MediaType.parseMediaTypes(ApiVersion.SUPPORTED_TSV_CONTENT_TYPES);

    public static String resolveJsonContentType(ServletRequest request) {
        return resolveContentType(request, "application/vnd.vmware.h4-v4.7+json;charset=UTF-8",
                SUPPORTED_JSON_API_VERSIONS);
    }

    public static String resolveTsvContentType(ServletRequest request){
        return resolveContentType(request, "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8",
                SUPPORTED_TSV_API_VERSIONS);
    }

    private static String resolveContentType(ServletRequest request, String currentVersion, List<MediaType> supportedVersions) {
        // This assumes an HTTP request; the cast fails for other ServletRequest types.
        String requestedHeader = ((HttpServletRequest)request).getHeader(HttpHeaders.ACCEPT);

        if (requestedHeader == null) {
            return currentVersion;
        }

        final MediaType requestedType;
        try {
             // A header that is not a single valid media type, for example a comma-separated list,
             // falls back to the current version.
             requestedType = MediaType.valueOf(requestedHeader);
        } catch (Exception e) {
            // ignore not valid media type
            return currentVersion;
        }


        for (MediaType version : supportedVersions) {
            // Parameters such as charset or q are ignored when matching, and wildcards match only
            // a supported entry with the same literal wildcard. The first match in list order
            // wins.
            if (version.getType().equals(requestedType.getType()) && version.getSubtype().equals(requestedType.getSubtype())) {
                return version.toString();
            }
        }

        return currentVersion;
    }

}
