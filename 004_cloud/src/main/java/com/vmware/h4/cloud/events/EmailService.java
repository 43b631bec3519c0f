/*
 * Registers the shared email service as a Spring service bean, unchanged.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.common.event.email.BaseEmailService;

import org.springframework.stereotype.Service;

@Service
public class EmailService extends BaseEmailService {

}
