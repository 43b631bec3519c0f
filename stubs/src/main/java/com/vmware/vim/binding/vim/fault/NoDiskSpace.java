// Stand-in for the virtualization manager's fault vim.fault.NoDiskSpace.
package com.vmware.vim.binding.vim.fault;

public class NoDiskSpace extends FileFault {
   public String datastore;

   public String getDatastore() { return datastore; }
}
