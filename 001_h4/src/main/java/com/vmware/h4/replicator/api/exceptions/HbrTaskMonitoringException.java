/*
 * Reports an HBR task that can't be monitored as a 500 fault, keeping the task id for callers and
 * the message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "HbrTaskMonitoring", httpStatus = 500, defaultMessage = "HBR task '%s' can't be monitored.")
public class HbrTaskMonitoringException extends GenericServerException {
   public final String taskId;

   public HbrTaskMonitoringException(String taskId) {
      super(taskId);
      this.taskId = taskId;
   }
}
