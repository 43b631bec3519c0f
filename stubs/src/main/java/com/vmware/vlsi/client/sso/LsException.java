// Stand-in for the virtualization manager client library's lookup service failure.
package com.vmware.vlsi.client.sso;

public class LsException extends RuntimeException {
   public LsException(String message) {
      super(message);
   }
}
