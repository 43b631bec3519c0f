/*
 * Reports, as a 400 fault, a virtual machine whose hardware version the destination cannot
 * support; name, version and cluster are kept as fields and passed to the superclass as strings in
 * message order.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Cannot configure replication for the virtual machine '%s' because its virtual hardware version (%s) is not supported by the destination host '%s'.",
      errorCode = "IncompatibleVmHardwareVersion", httpStatus = 400)
public class IncompatibleVmHardwareVersion extends GenericServerException {

   public final String vmName;
   public final int sourceHwVersion;
   public final String cluster;

   public IncompatibleVmHardwareVersion(String vmName, int sourceHwVersion, String cluster) {
      // The int is turned into text so both constructors share one path; 14 becomes "14", which is
      // parsed back to 14.
      this(vmName, Integer.toString(sourceHwVersion), cluster);
   }

   public IncompatibleVmHardwareVersion(String vmName, String sourceHwVersion, String cluster) {
      super(vmName, sourceHwVersion, cluster);
      this.vmName = vmName;
      // A version string that isn't a decimal integer, such as "14a", throws NumberFormatException
      // here.
      this.sourceHwVersion = Integer.parseInt(sourceHwVersion);
      this.cluster = cluster;
   }
}
