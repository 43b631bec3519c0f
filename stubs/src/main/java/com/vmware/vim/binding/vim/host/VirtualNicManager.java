// Stand-in for the virtualization manager's managed object vim.host.VirtualNicManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Only queryNetConfig is declared; the API's calls to select or deselect a nic are absent.
 */
public interface VirtualNicManager extends ManagedObject {
   NetConfig queryNetConfig(String nicType);

   public enum NicType {
      vmotion, faultToleranceLogging, vSphereReplication, vSphereReplicationNFC, management, vsan, vSphereProvisioning
   }

   public static class NetConfig {
      public String nicType;
      public boolean multiSelectAllowed;
      public VirtualNic[] candidateVnic;
      public String[] selectedVnic;

      public String getNicType() { return nicType; }
      public VirtualNic[] getCandidateVnic() { return candidateVnic; }
      public String[] getSelectedVnic() { return selectedVnic; }
   }
}
