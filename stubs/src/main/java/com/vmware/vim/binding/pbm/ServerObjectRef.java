// Stand-in for the virtualization manager's binding type pbm.ServerObjectRef.
package com.vmware.vim.binding.pbm;

public class ServerObjectRef {
}
