// Stand-in for the network manager client's NsxvAuthenticationException: a refused login to the network manager at url.
package com.vmware.nsxv.exception;

public class NsxvAuthenticationException extends NsxvException {
   public final String url;

   public NsxvAuthenticationException(String url) {
      super(401, "Authentication failed for " + url);
      this.url = url;
   }
}
