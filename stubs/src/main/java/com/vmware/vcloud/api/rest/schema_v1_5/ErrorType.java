// Stand-in for the cloud director API schema type ErrorType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ErrorType {
   private String message;
   private String minorErrorCode;
   private String stackTrace;
   private Integer majorErrorCode;
   public String getMessage() { return message; }
   public void setMessage(String v) { this.message = v; }
   public String getMinorErrorCode() { return minorErrorCode; }
   public void setMinorErrorCode(String v) { this.minorErrorCode = v; }
   public String getStackTrace() { return stackTrace; }
   public void setStackTrace(String v) { this.stackTrace = v; }
   public Integer getMajorErrorCode() { return majorErrorCode; }
   public void setMajorErrorCode(Integer v) { this.majorErrorCode = v; }
}
