/*
 * Makes the shared OS controller a REST controller here, giving it the job factory, the sshd, NTP
 * and account lockout managers, and the management events service.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.common.controller.OsController;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class C4OsController extends OsController {

    public C4OsController(OsJobFactory osJobFactory,
                          SshdManager sshdManager,
                          NtpManager ntpManager,
                          AccountLockoutManager accountLockoutManager,
                          ManagementEventsService eventsService) {
        // All five dependencies reach the parent unchanged and in the order they are received.
        super(osJobFactory, sshdManager, ntpManager, accountLockoutManager, eventsService);
    }
}
