/*
 * Unchecked LockingException subtype that passes the message, owner id and lock id through
 * unchanged and adds no state.
 */
package com.vmware.h4.jobengine.lock.exception;

public class LiveLockException extends LockingException {

   public LiveLockException(final String message,
         final String ownerId,
         final String lockId) {
      super(message, ownerId, lockId);
   }

}
