/*
 * Wraps a single yes/no answer on whether a site is allowed, read from the JSON property isAllowed
 * and compared by that value alone.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SiteAllowed {
    public final boolean isAllowed;

    @JsonCreator
    public SiteAllowed(@JsonProperty("isAllowed") boolean isAllowed) {
        this.isAllowed = isAllowed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteAllowed that = (SiteAllowed) o;
        return (isAllowed == that.isAllowed);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the flag into a one-element array, which gives 31 + 1231 = 1262 for
        // true and 31 + 1237 = 1268 for false.
        return Objects.hash(isAllowed);
    }

    @Override
    public String toString() {
        return "SiteAllowed{" +
                "isAllowed=" + isAllowed +
                '}';
    }
}
