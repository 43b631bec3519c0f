/*
 * Impersonates the system user, whose authentication carries the admin authorities from
 * SecurityConst.
 */
package com.vmware.h4.common.security;

import com.vmware.spring.security.ImpersonatingSession;

/** Session impersonating the "system"(admin) user. */
public class SystemSession extends ImpersonatingSession {

  public SystemSession() {
    super(SecurityConst.SYSTEM_AUTH);
  }
}
