/*
 * Exposes the shared BaseSyslogEventsSender unchanged as a Spring service.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.common.event.BaseSyslogEventsSender;

import org.springframework.stereotype.Service;

@Service
public class SyslogEventsSender extends BaseSyslogEventsSender {
}
