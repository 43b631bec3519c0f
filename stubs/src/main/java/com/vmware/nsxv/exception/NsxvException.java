// Stand-in for the network manager client's NsxvException: an error answer with its HTTP code and error text.
package com.vmware.nsxv.exception;

public class NsxvException extends RuntimeException {
   public final int httpResponseCode;
   public final String error;

   public NsxvException(int httpResponseCode, String error) {
      super(error);
      this.httpResponseCode = httpResponseCode;
      this.error = error;
   }
}
