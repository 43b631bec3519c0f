// Stand-in for the virtualization manager's managed object vmodl.query.PropertyCollector (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PropertyCollector extends ManagedObject {
}
