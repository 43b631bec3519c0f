/*
 * Registers the shared OS controller for the replicator. It wires in the OS job factory, the
 * SshdManager, NtpManager and AccountLockoutManager, and the replicator's events service. It
 * defines no endpoints of its own, so all behaviour comes from the base class.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.controller.OsController;
import com.vmware.h4.common.va.os.AccountLockoutManager;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.replicator.services.EventsService;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorOsController extends OsController {

  public ReplicatorOsController(OsJobFactory osJobFactory,
                                SshdManager sshdManager, NtpManager ntpManager, AccountLockoutManager accountLockoutManager,
                                EventsService eventsService) {
    super(osJobFactory, sshdManager, ntpManager, accountLockoutManager, eventsService);
  }
}
