/*
 * Applies the common exception handling to every controller in the com.vmware.h4 package tree.
 */
package com.vmware.h4.tunnel.controller.error;

import com.vmware.h4.common.controller.error.ExceptionAdvisorBase;

import org.springframework.web.bind.annotation.ControllerAdvice;

@ControllerAdvice(basePackages = {"com.vmware.h4"})
public class ExceptionAdvisor extends ExceptionAdvisorBase {
}
