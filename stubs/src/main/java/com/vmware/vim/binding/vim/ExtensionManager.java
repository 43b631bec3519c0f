// Stand-in for the virtualization manager's managed object vim.ExtensionManager.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ExtensionManager extends ManagedObject {
   Extension findExtension(String key);

   void registerExtension(Extension extension);

   void updateExtension(Extension extension);

   void unregisterExtension(String key);
}
