// Stand-in for the virtualization manager's managed object vim.SessionManager.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SessionManager extends ManagedObject {
   UserSession cloneSession(String cloneTicket);
   UserSession getCurrentSession();
}
