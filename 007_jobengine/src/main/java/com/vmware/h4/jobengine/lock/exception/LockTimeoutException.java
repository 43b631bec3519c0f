/*
 * Unchecked LockingException subtype that forwards the message, owner id and lock id as given,
 * with no extra fields.
 */
package com.vmware.h4.jobengine.lock.exception;

public class LockTimeoutException extends LockingException {

   public LockTimeoutException(final String message,
         final String ownerId,
         final String lockId) {
      super(message, ownerId, lockId);
   }

}
