/*
 * Applies the shared exception handling of ExceptionAdvisorBase to controllers under the
 * com.vmware.h4 packages.
 */
package com.vmware.h4.cloud.controller.error;

import com.vmware.h4.common.controller.error.ExceptionAdvisorBase;

import org.springframework.web.bind.annotation.ControllerAdvice;

@ControllerAdvice(basePackages="com.vmware.h4")
public class ExceptionAdvisor extends ExceptionAdvisorBase {
	
}
