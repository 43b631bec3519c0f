/*
 * Reports that guest customization of a recovery VM did not finish within the allowed time, as a
 * 500 fault. It carries the timeout, VM name and VM id.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "GuestCustomizationTimeout", httpStatus = 500,
      defaultMessage = "Guest Customization couldn't complete in %s ms for recovery virtual machine '%s'.")
public class GuestCustomizationTimeoutException extends GenericServerException {
   /**
    * The timeout is held as a String and is printed as given, followed by the literal "ms". For
    * example, "300000" reads as "300000 ms".
    */
   public final String timeout;
   public final String vmName;
   public final String vmId;

   public GuestCustomizationTimeoutException(String timeout, String vmName, String vmId) {
      // The order matches the template: the timeout fills the first %s and the VM name the second.
      // The id is a third element with no placeholder.
      super(new String[]{timeout, vmName, vmId});
      this.timeout = timeout;
      this.vmName = vmName;
      this.vmId = vmId;
   }
}
