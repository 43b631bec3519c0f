/*
 * Rejects disaster recovery on a vApp replication whose VM replications use different placement
 * solutions. It is a fixed 400 fault that takes no constructor arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailoverNotSupportedInMixedState", httpStatus = 400, defaultMessage = "The disaster recovery " +
      "operation cannot be performed on this vApp replication, because it contains VM replications with different " +
      "placement solutions. Make sure all VM replications use the same placement solution.")
public class FailoverNotSupportedInMixedState extends GenericServerException {
}
