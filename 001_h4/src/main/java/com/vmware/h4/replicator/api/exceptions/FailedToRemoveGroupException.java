/*
 * Reports an unexpected error while removing a group as a 500 fault with a fixed message,
 * optionally wrapping the throwable that caused it.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Unable to remove the group due to an unexpected error.",
      errorCode = "FailedToRemoveGroup", httpStatus = 500)
public class FailedToRemoveGroupException extends GenericServerException {
   public FailedToRemoveGroupException(Throwable throwable) {
      super(throwable);
   }

   public FailedToRemoveGroupException() {}
}
