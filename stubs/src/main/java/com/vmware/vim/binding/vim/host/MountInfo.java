// Stand-in for the virtualization manager's binding type vim.host.MountInfo.
package com.vmware.vim.binding.vim.host;

public class MountInfo {
   public String path;
   public String accessMode;
   public Boolean mounted;
   public Boolean accessible;

   public String getPath() { return path; }
   public String getAccessMode() { return accessMode; }
   public Boolean getMounted() { return mounted; }
   public Boolean getAccessible() { return accessible; }

   public enum AccessMode {
      readWrite, readOnly
   }
}
