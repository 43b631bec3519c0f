// Stand-in for the telemetry client's attribute value: one boolean, integer, long, double or string.
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

public class AnyPrimitive {
    private final Object value;

    public AnyPrimitive(Boolean value) {
        this.value = value;
    }

    public AnyPrimitive(Integer value) {
        this.value = value;
    }

    public AnyPrimitive(Long value) {
        this.value = value;
    }

    public AnyPrimitive(Double value) {
        this.value = value;
    }

    public AnyPrimitive(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
