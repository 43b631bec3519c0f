// Stand-in for the security add-on's SessionObfuscator: shortens secrets (session ids, tokens, keys) for logs.
package com.vmware.spring.security.session;

public final class SessionObfuscator {
    private static final int SHOWN = 4;

    private SessionObfuscator() {
    }

    /** null stays null; short values are hidden completely, longer ones keep their first 4 characters. */
    public static String obfuscate(String secret) {
        if (secret == null) {
            return null;
        }
        if (secret.length() <= 2 * SHOWN) {
            return "****";
        }
        return secret.substring(0, SHOWN) + "****";
    }
}
