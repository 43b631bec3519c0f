package com.vmware.h4.replicator.error;

import com.vmware.h4.common.controller.error.ExceptionAdvisorBase;

import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * Exception translator advisor to add custom-handled exceptions.
 */
@ControllerAdvice(basePackages = "com.vmware.h4")
public class ExceptionAdvisor extends ExceptionAdvisorBase {
}
