/*
 * Wraps one boolean flag for JSON exchange, and Jackson builds it through the annotated
 * constructor. Under Jackson's default settings, a missing plainLwdAllowed property binds to
 * false. equals requires the exact same class, and hashCode boxes the flag through Objects.hash.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class PlainLwdAllowed {
    public final boolean plainLwdAllowed;

    @JsonCreator
    public PlainLwdAllowed(@JsonProperty("plainLwdAllowed") boolean plainLwdAllowed) {
        this.plainLwdAllowed = plainLwdAllowed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlainLwdAllowed that = (PlainLwdAllowed) o;
        return plainLwdAllowed == that.plainLwdAllowed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(plainLwdAllowed);
    }

    @Override
    public String toString() {
        return "PlainLwdAllowed{" +
               "plainLwdAllowed=" + plainLwdAllowed +
               '}';
    }
}
