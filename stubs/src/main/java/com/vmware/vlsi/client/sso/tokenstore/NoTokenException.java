// Stand-in for the virtualization manager client library's "no token for this site" failure.
package com.vmware.vlsi.client.sso.tokenstore;

public class NoTokenException extends RuntimeException {
   public NoTokenException(String site) {
      super("No token for " + site);
   }
}
