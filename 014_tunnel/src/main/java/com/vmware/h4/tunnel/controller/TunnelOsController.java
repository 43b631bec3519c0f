/*
 * Uses the shared OS controller, giving it the OS job factory, the SSH daemon, NTP and account
 * lockout managers, and this service's EventsService. Spring injects all five through the
 * constructor, and they reach the base class in the same order.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.controller.OsController;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.tunnel.service.EventsService;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelOsController extends OsController {
    public TunnelOsController(OsJobFactory osJobFactory, SshdManager sshdManager,
                              NtpManager ntpManager, AccountLockoutManager accountLockoutManager, EventsService eventsService) {
        super(osJobFactory, sshdManager, ntpManager, accountLockoutManager, eventsService);
    }
}
