// Stand-in for the virtualization manager client library's sign-in failure.
package com.vmware.vlsi.client.sso;

public class SsoException extends RuntimeException {
   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
