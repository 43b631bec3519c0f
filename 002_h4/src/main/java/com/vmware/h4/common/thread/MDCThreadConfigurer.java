/*
 * Carries the SLF4J MDC "operationID" entry across threads: configure saves the thread's own id
 * and installs the captured value, and clear puts the saved id back or wipes the MDC.
 */
package com.vmware.h4.common.thread;

import com.vmware.h4.jobengine.ThreadConfigurer;

import org.slf4j.MDC;

public class MDCThreadConfigurer extends ThreadConfigurer<String> {

    protected String oldOpId;

    @Override
    protected String initialize() {
        return MDC.get("operationID");
    }

    @Override
    public void configure() {
        oldOpId = MDC.get("operationID");
        MDC.put("operationID", value);
    }

    @Override
    public void clear() {
        // A null or blank saved id clears the whole MDC, not only the operationID key.
        if (oldOpId == null || "".equals(oldOpId.trim())) {
            MDC.clear();
        } else {
            MDC.put("operationID", oldOpId);
        }
    }
}
