/*
 * Rejects replication setup when a VM's virtual hardware version is not supported by the
 * destination VDC, as a 400 fault. Both constructors end in the String constructor, which builds
 * the superclass argument array and parses the version back into an int field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "IncompatibleHardwareVersions", httpStatus = 400,
      defaultMessage = "Cannot configure replication for the virtual machine '%s' because its virtual hardware version (%s) is not supported by the destination virtual datacenter '%s'.")
public class IncompatibleHardwareVersions extends GenericServerException {
   public final String vmName;
   /**
    * Unlike the other fields, this one is an int; it is always obtained by parsing the String form
    * the constructors receive.
    */
   public final int sourceHwVersion;
   public final String orgVdcName;
   public final String orgVdcId;

   public IncompatibleHardwareVersions(String vmName,
                                       int sourceHwVersion,
                                       String orgVdcName,
                                       String orgVdcId) {
      // Converts the int to text and delegates; for example, 13 becomes "13" in the argument array
      // and is parsed back to 13 for the field.
      this(vmName, Integer.toString(sourceHwVersion), orgVdcName, orgVdcId);
   }

   public IncompatibleHardwareVersions(String vmName,
                                       String sourceHwVersion,
                                       String orgVdcName,
                                       String orgVdcId) {
      // The template has three %s, filled in turn by the name, the version and the VDC name; the
      // VDC id is a fourth element without a placeholder.
      super(new String[]{vmName, sourceHwVersion, orgVdcName, orgVdcId});
      this.vmName = vmName;
      // Integer.parseInt throws NumberFormatException for non-numeric or null text. Because this
      // runs after the super call, such input fails only once the superclass is built.
      this.sourceHwVersion = Integer.parseInt(sourceHwVersion);
      this.orgVdcName = orgVdcName;
      this.orgVdcId = orgVdcId;
   }
}
