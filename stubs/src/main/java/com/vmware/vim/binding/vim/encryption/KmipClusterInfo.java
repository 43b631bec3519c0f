// Stand-in for the virtualization manager's binding type vim.encryption.KmipClusterInfo.
package com.vmware.vim.binding.vim.encryption;

public class KmipClusterInfo {
   public KeyProviderId clusterId;
   public String managementType;

   public enum KmsManagementType {
      unknown, vCenter, trustAuthority, nativeProvider
   }
}
