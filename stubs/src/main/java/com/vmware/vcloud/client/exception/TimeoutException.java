// Stand-in for the cloud director client's TimeoutException: something did not finish in time.
package com.vmware.vcloud.client.exception;

public class TimeoutException extends RuntimeException {
   public TimeoutException(String message) {
      super(message);
   }
}
