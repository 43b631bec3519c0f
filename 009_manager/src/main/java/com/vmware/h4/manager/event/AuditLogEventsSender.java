/*
 * Exposes the inherited audit log events sender as a Spring service bean.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.common.event.BaseAuditLogEventsSender;

import org.springframework.stereotype.Service;

@Service
public class AuditLogEventsSender extends BaseAuditLogEventsSender {
}
