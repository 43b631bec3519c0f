// Stand-in for the virtualization manager's fault vim.fault.ReplicationVmConfigFault.
package com.vmware.vim.binding.vim.fault;

public class ReplicationVmConfigFault extends ReplicationConfigFault {
   public String reason;
   /**
    * A String here; the API holds a managed object reference to the machine.
    */
   public String vmRef;

   public String getReason() { return reason; }
   public String getVmRef() { return vmRef; }

   public enum ReasonForFault {
      incompatibleHwVersion, invalidVmReplicationId, invalidGenerationNumber, outOfBoundsRpoValue, invalidDestinationIpAddress, invalidDestinationPort, invalidExtraVmOptions, staleGenerationNumber, reconfigureVmReplicationIdNotAllowed, cannotRetrieveVmReplicationConfiguration, replicationAlreadyEnabled, invalidPriorConfiguration, replicationNotEnabled, replicationConfigurationFailed, encryptedVm, invalidThumbprint, incompatibleDevice
   }
}
