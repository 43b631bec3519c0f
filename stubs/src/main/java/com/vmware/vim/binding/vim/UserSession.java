// Stand-in for the virtualization manager's binding type vim.UserSession.
package com.vmware.vim.binding.vim;

public class UserSession {
}
