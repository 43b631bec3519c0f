// Stand-in for the virtualization manager's binding type vim.ServiceInstanceContent (references to its managers).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds twelve of the public content's references; others such as taskManager, eventManager and
 * licenseManager are absent, so code that needs them gets no reference here.
 */
public class ServiceInstanceContent {
   public AboutInfo about;
   public ManagedObjectReference rootFolder;
   public ManagedObjectReference propertyCollector;
   public ManagedObjectReference viewManager;
   public ManagedObjectReference setting;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference authorizationManager;
   public ManagedObjectReference extensionManager;
   public ManagedObjectReference fileManager;
   public ManagedObjectReference virtualDiskManager;
   public ManagedObjectReference datastoreNamespaceManager;
   public ManagedObjectReference cryptoManager;

   public AboutInfo getAbout() { return about; }
   public ManagedObjectReference getRootFolder() { return rootFolder; }
   public ManagedObjectReference getPropertyCollector() { return propertyCollector; }
   public ManagedObjectReference getViewManager() { return viewManager; }
   public ManagedObjectReference getSetting() { return setting; }
   public ManagedObjectReference getSessionManager() { return sessionManager; }
   public ManagedObjectReference getAuthorizationManager() { return authorizationManager; }
   public ManagedObjectReference getExtensionManager() { return extensionManager; }
   public ManagedObjectReference getFileManager() { return fileManager; }
   public ManagedObjectReference getVirtualDiskManager() { return virtualDiskManager; }
   public ManagedObjectReference getDatastoreNamespaceManager() { return datastoreNamespaceManager; }
   public ManagedObjectReference getCryptoManager() { return cryptoManager; }
}
