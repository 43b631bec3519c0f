// Stand-in for the REST client library's CollectionUtil: null-safe emptiness checks.
package com.vmware.rest.client.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasElements(Collection<?> c) {
        return !isNullOrEmpty(c);
    }

    public static boolean hasElements(Map<?, ?> m) {
        return !isNullOrEmpty(m);
    }

    public static boolean hasElements(Object[] a) {
        return !isNullOrEmpty(a);
    }
}
