/*
 * Registers the base syslog events sender, unchanged, as a Spring service.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.common.event.BaseSyslogEventsSender;

import org.springframework.stereotype.Service;

@Service
public class SyslogEventsSender extends BaseSyslogEventsSender {
}
