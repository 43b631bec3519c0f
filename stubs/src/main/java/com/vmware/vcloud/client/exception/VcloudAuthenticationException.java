// Stand-in for the cloud director client's VcloudAuthenticationException: a refused login (401).
package com.vmware.vcloud.client.exception;

public class VcloudAuthenticationException extends VcloudException {
   public VcloudAuthenticationException(String message) {
      super(401, message);
   }
}
