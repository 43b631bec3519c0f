/*
 * Exposes the inherited email sending service as a Spring service bean.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.common.event.email.BaseEmailService;

import org.springframework.stereotype.Service;

@Service
public class EmailService extends BaseEmailService {
}
