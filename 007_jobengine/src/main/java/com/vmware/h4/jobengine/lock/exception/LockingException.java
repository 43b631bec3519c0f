/*
 * Unchecked base for locking errors: the message goes to RuntimeException, and the owner and lock
 * ids become public final fields, stored without null checks.
 */
package com.vmware.h4.jobengine.lock.exception;

public class LockingException extends RuntimeException {
   public final String ownerId;
   public final String lockId;

   public LockingException(final String message, final String ownerId, final String lockId) {
      super(message);
      this.ownerId = ownerId;
      this.lockId = lockId;
   }
}
