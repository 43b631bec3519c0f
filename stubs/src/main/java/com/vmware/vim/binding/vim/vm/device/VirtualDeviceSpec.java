// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualDeviceSpec.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.vm.ProfileSpec;

public class VirtualDeviceSpec {
   public Operation operation;
   public FileOperation fileOperation;
   public VirtualDevice device;
   public ProfileSpec[] profile;
   public Object backing;
   public Object filterSpec;

   public VirtualDeviceSpec() {
   }

   public VirtualDeviceSpec(Operation operation, FileOperation fileOperation, VirtualDevice device, ProfileSpec[] profile, Object backing, Object filterSpec) {
      this.operation = operation;
      this.fileOperation = fileOperation;
      this.device = device;
      this.profile = profile;
      this.backing = backing;
      this.filterSpec = filterSpec;
   }

   public Operation getOperation() { return operation; }
   public void setOperation(Operation operation) { this.operation = operation; }
   public FileOperation getFileOperation() { return fileOperation; }
   public void setFileOperation(FileOperation fileOperation) { this.fileOperation = fileOperation; }
   public VirtualDevice getDevice() { return device; }
   public void setDevice(VirtualDevice device) { this.device = device; }
   public ProfileSpec[] getProfile() { return profile; }
   public void setProfile(ProfileSpec[] profile) { this.profile = profile; }

   public enum Operation {
      add, remove, edit
   }

   public enum FileOperation {
      create, destroy, replace
   }
}
