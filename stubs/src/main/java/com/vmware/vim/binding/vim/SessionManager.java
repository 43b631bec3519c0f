// Stand-in for the virtualization manager's managed object vim.SessionManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SessionManager extends ManagedObject {
   UserSession cloneSession(String cloneTicket);
   UserSession getCurrentSession();
}
