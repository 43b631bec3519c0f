/*
 * Registers the shared OsController as a manager REST controller, handing the job factory, SSH
 * daemon, NTP and account lockout managers and the management events service to the base class.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.OsController;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.manager.event.ManagementEventsService;

import org.springframework.web.bind.annotation.RestController;

/**
 * Aggregates VM OS configuration capabilities.
 */
@RestController
public class ManagerOsController extends OsController {
  public ManagerOsController(OsJobFactory osJobFactory,
      SshdManager sshdManager, NtpManager ntpManager,
      AccountLockoutManager accountLockoutManager,
      ManagementEventsService eventsService
      ) {
    // All five collaborators go to the base constructor unchanged, and this subclass adds nothing
    // of its own.
    super(osJobFactory, sshdManager, ntpManager, accountLockoutManager, eventsService);
  }
}
