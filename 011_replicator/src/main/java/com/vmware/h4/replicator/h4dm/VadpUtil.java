/*
 * Extracts and validates the base part of a VADP change id, which must have exactly two
 * slash-separated parts and a non-blank first part.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.replicator.api.exceptions.InvalidChangeIdException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VadpUtil {
    private static final Logger log = LoggerFactory.getLogger(VadpUtil.class);

    public static String baseChangeId(String changeId) {
        // "abc/5" yields "abc", while "a/b/c" is rejected. String.split drops trailing empty
        // parts, so "abc/" yields one term and is rejected too.
        String[] terms = changeId.split("/");
        if (terms.length != 2) {
            log.error("Invalid changeId: " + changeId);
            throw new InvalidChangeIdException();
        }
        String base = terms[0].trim();
        // " /5" splits into two terms, but its base is blank after trimming, so it is rejected.
        if (StringUtils.isBlank(base)) {
            log.error("Invalid changeId base: " + changeId);
            throw new InvalidChangeIdException();
        }
        return base;
    }
}
