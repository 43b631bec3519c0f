/*
 * Same MDC handling as its parent, but the captured operationID gets a dash and three random
 * letters or digits appended, so "op1" becomes "op1-" plus three characters.
 */
package com.vmware.h4.common.thread;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.MDC;

public class ModifyingMDCThreadConfigurer extends MDCThreadConfigurer {

    @Override
    protected String initialize() {
        return addRandomSuffix(MDC.get("operationID"), 3);
    }

    private String addRandomSuffix(String string, int size) {
        // If no operationID is set, string concatenation yields the literal "null" before the
        // dash.
        return string + "-" + RandomStringUtils.random(size, true, true);
    }
}
