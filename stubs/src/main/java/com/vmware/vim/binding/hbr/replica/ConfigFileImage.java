// Stand-in for the virtualization manager's binding type hbr.replica.ConfigFileImage.
package com.vmware.vim.binding.hbr.replica;

public class ConfigFileImage {
   public String type;
   public String baseFileName;
   public String fullPath;

   public String getType() { return type; }
   public String getFullPath() { return fullPath; }

   public enum FileType {
      config, nvram, log, other
   }
}
