// Stand-in for the virtualization manager client library's refused login (caused by the manager's InvalidLogin fault).
package com.vmware.vlsi.client.exception;

import com.vmware.vim.binding.vim.fault.InvalidLogin;

public class InvalidVcLoginException extends RuntimeException {
   public InvalidVcLoginException() {
      super("Cannot complete login due to an incorrect user name or password", new InvalidLogin());
   }
}
