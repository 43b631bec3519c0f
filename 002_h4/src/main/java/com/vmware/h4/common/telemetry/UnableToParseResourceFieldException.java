/*
 * Unchecked exception thrown when reflection cannot read a telemetry model field; the message
 * holds the field name.
 */
package com.vmware.h4.common.telemetry;

public class UnableToParseResourceFieldException extends RuntimeException {

   public UnableToParseResourceFieldException() {
      super();
   }

   public UnableToParseResourceFieldException(String s) {
      super(s);
   }

}
