/*
 * Holds two session limits, timeout and maxAge, bound from JSON and compared by value. No unit or
 * relationship between the two values is enforced here.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.6")
public class SessionConfig {

    /**
     * Both fields are primitive longs, so with Jackson's default settings a missing property
     * becomes 0 rather than null.
     */
    public final long timeout;
    public final long maxAge;

    @JsonCreator
    public SessionConfig(@JsonProperty("timeout") long timeout,
                         @JsonProperty("maxAge") long maxAge) {
        this.timeout = timeout;
        this.maxAge = maxAge;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionConfig that = (SessionConfig) o;
        // Two configs are equal only when both limits match exactly.
        return timeout == that.timeout &&
                maxAge == that.maxAge;
    }

    @Override
    public int hashCode() {

        // Objects.hash boxes both longs; it covers the same two fields as equals.
        return Objects.hash(timeout, maxAge);
    }

    @Override
    public String toString() {
        return "SessionConfig{" +
                "timeout=" + timeout +
                ", maxAge=" + maxAge +
                '}';
    }
}
