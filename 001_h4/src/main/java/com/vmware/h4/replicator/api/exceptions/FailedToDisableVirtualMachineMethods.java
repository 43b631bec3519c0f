/*
 * Fault declared with HTTP status 500 for VM methods that could not be deactivated; the method
 * names are kept as an array.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;
import java.util.Collection;

@Fault(errorCode = "FailedToDisableVirtualMachineMethods",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to deactivate virtual machine methods.")
public class FailedToDisableVirtualMachineMethods extends GenericServerException {
   public final String[] methods;

   public FailedToDisableVirtualMachineMethods(String methods) {
      super(new String[]{methods});
      this.methods = methods.split(",");
   }

   public FailedToDisableVirtualMachineMethods(Collection<String> methods) {
      // For example [PowerOn, Destroy] joins to "PowerOn,Destroy", which the other constructor
      // splits back into two entries.
      this(String.join(",", methods));
   }
}
