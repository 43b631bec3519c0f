/*
 * Immutable Jackson wrapper around a single string, adminAllowFrom, which it carries under the
 * JSON property of the same name. Equality and hashing depend only on that string, and a null
 * value equals another null value.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * DTO holding the admin-allow-from configuration value.
 */
public class AdminAllowFromInfo {

    public final String adminAllowFrom;

    @JsonCreator
    public AdminAllowFromInfo(@JsonProperty("adminAllowFrom") String adminAllowFrom) {
        this.adminAllowFrom = adminAllowFrom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdminAllowFromInfo that = (AdminAllowFromInfo) o;
        return Objects.equals(adminAllowFrom, that.adminAllowFrom);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adminAllowFrom);
    }

    @Override
    public String toString() {
        // The value is printed between single quotes, so null appears as 'null'.
        return "AdminAllowFromInfo{" +
                "adminAllowFrom='" + adminAllowFrom + '\'' +
                '}';
    }
}
