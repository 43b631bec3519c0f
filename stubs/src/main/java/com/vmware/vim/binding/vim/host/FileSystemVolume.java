// Stand-in for the virtualization manager's binding type vim.host.FileSystemVolume.
package com.vmware.vim.binding.vim.host;

public class FileSystemVolume {
   public enum FileSystemType { VMFS, vsan, VVOL }
}
