/*
 * Applies the inherited exception handlers to all controllers in packages under com.vmware.h4.
 */
package com.vmware.h4.manager.controller.error;

import com.vmware.h4.common.controller.error.ExceptionAdvisorBase;

import org.springframework.web.bind.annotation.ControllerAdvice;

@ControllerAdvice(basePackages = { "com.vmware.h4" })
public class ExceptionAdvisor extends ExceptionAdvisorBase {

}
