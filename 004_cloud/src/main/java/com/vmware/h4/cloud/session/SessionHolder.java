/*
 * Keeps the current request's session id per thread; set, get and clear act only on the calling
 * thread.
 */
package com.vmware.h4.cloud.session;

public class SessionHolder {
    private static final ThreadLocal<String> sessionId = new ThreadLocal<>();

    public static void set(String _sessionId) {
        sessionId.set(_sessionId);
    }

    public static String get() {
        return sessionId.get();
    }

    public static void clear() {
        sessionId.remove();
    }
}
