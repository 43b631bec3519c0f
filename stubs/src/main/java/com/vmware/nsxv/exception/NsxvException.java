// Stand-in for the network manager client's NsxvException: an error answer with its HTTP code and error body.
package com.vmware.nsxv.exception;

public class NsxvException extends RuntimeException {
   public final int httpResponseCode;
   public final ErrorBody error;

   public NsxvException(int httpResponseCode, String details) {
      super(details);
      this.httpResponseCode = httpResponseCode;
      this.error = new ErrorBody(httpResponseCode, details);
   }

   public static class ErrorBody {
      public final int errorCode;
      public final String details;

      public ErrorBody(int errorCode, String details) {
         this.errorCode = errorCode;
         this.details = details;
      }
   }
}
