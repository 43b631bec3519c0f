// Stand-in for the virtualization manager's binding type vim.vm.ProfileRawData.
package com.vmware.vim.binding.vim.vm;

public class ProfileRawData {
   public String extensionKey;
   public String objectData;

   public ProfileRawData() {
   }

   public ProfileRawData(String extensionKey, String objectData) {
      this.extensionKey = extensionKey;
      this.objectData = objectData;
   }

   public String getExtensionKey() { return extensionKey; }
   public String getObjectData() { return objectData; }
}
