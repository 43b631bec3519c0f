/*
 * Chooses how sendEmail treats a failed batch: rethrow everything, ignore only recipient-send
 * failures, or ignore all of them, each constant carrying a numeric code.
 */
package com.vmware.h4.common.event.email;

public enum EnumEmailerExceptionHandling {
   IgnoreAllExceptions(0),
   IgnoreOnlyAddressExceptions(1),
   ThrowAllExceptions(2);

   private int value;

   private EnumEmailerExceptionHandling(int value) {
      this.value = value;
   }

   public Integer getValue() {
      return value;
   }

   public static EnumEmailerExceptionHandling getEnum(int value) {
      // always ThrowAllExceptions, regardless of the value
      return EnumEmailerExceptionHandling.ThrowAllExceptions;
   }
}
