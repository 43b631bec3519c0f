/*
 * Captures the "operationID" MDC value of the thread that builds the wrapper. That value is
 * installed on whichever thread later applies the function, but only when that thread has no ID of
 * its own.
 */
package com.vmware.h4.common.mdc;

import java.util.function.Function;

import org.slf4j.MDC;

public class MDCFunctionWrapper<T, R> implements Function<T, R> {
    private final Function<T, R> f;
    private final String opId;

    public MDCFunctionWrapper(Function<T, R> f) {
        this.f = f;
        opId = MDC.get("operationID");
    }

    @Override
    public R apply(T t) {
        // Only an ID that this call installed is removed afterwards, so the thread's own ID and
        // its other MDC entries stay in place.
        boolean addedOpId = false;
        if (MDC.get("operationID") == null) {
            MDC.put("operationID", opId);
            addedOpId = true;
        }
        try {
            return f.apply(t);
        } finally {
            if (addedOpId) {
                MDC.remove("operationID");
            }
        }
    }
}
