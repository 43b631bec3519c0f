/*
 * Lists the SMTP transport security modes createJavaMailSender understands, each with a
 * lower-camel string form.
 */
package com.vmware.h4.common.event.email;

public enum SmtpSecureMode {
   NONE("none"),    //default value
   START_TLS("startTls"),
   SSL("ssl");

   private final String value;

   private SmtpSecureMode(String v) {
      value = v;
   }

   public String value() {
      return value;
   }


   /**
    * Matches on that string form, not the constant name; an unmatched string throws
    * IllegalArgumentException.
    */
   public static SmtpSecureMode fromValue(String v) {
      for (SmtpSecureMode c: SmtpSecureMode.values()) {
         if (c.value.equals(v)) {
            return c;
         }
      }
      throw new IllegalArgumentException(v.toString());
   }
}
