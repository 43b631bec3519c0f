// Stand-in for the security add-on's RandomUtil: unguessable random strings for session tokens, cookies and ids.
package com.vmware.spring.security;

import java.security.SecureRandom;
import java.util.Base64;

public class RandomUtil {
    private static final int BYTES = 32;
    private final SecureRandom random = new SecureRandom();

    /** 32 random bytes, Base64 encoded. */
    public String randomString() {
        return Base64.getEncoder().encodeToString(nextBytes());
    }

    /** 32 random bytes, URL-safe Base64 without padding (fits into a URL path). */
    public String randomUrlEncodedString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(nextBytes());
    }

    private byte[] nextBytes() {
        byte[] bytes = new byte[BYTES];
        random.nextBytes(bytes);
        return bytes;
    }
}
