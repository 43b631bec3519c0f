/*
 * Registers the shared audit-log event sender as a Spring service bean, unchanged.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.common.event.BaseAuditLogEventsSender;

import org.springframework.stereotype.Service;

@Service
public class AuditLogEventsSender extends BaseAuditLogEventsSender {

}
