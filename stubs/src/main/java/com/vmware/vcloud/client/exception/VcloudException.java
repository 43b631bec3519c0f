// Stand-in for the cloud director client's VcloudException: an error answer with its HTTP code and error body.
package com.vmware.vcloud.client.exception;

import com.vmware.vcloud.api.rest.schema_v1_5.ErrorType;

public class VcloudException extends RuntimeException {
   public final int httpResponseCode;
   public final ErrorType error;

   public VcloudException(int httpResponseCode, String message) {
      super(message);
      this.httpResponseCode = httpResponseCode;
      this.error = new ErrorType();
      this.error.setMessage(message);
      this.error.setMajorErrorCode(httpResponseCode);
   }
}
