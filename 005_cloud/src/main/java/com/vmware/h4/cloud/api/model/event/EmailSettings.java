/*
 * Carries SMTP settings for event emails: the server password, plus flags for whether a password
 * was set, whether the server needs authentication and whether it is configured. The static
 * factory fills only the password and its flag. equals and hashCode include the password, while
 * toString hides it.
 */
package com.vmware.h4.cloud.api.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Represents Email settings
 */
@Since("4.1")
public class EmailSettings {

   public final String smtpServerPassword;
   public final Boolean smtpServerPasswordSet;
   public final Boolean smtpServerAuthNeeded;
   public final Boolean isSmtpServerConfigured;

   /**
    * Null or "" gives a null password with set=false; any other value, even "  ", is stored with
    * set=true. The auth and configured flags stay null in both cases.
    */
   public static EmailSettings buildEmailSettings(final String smtpServerPassword) {
      if (smtpServerPassword == null || smtpServerPassword.isEmpty()) {
         return new EmailSettings(null, false, null, null);
      } else {
         return new EmailSettings(smtpServerPassword, true, null, null);
      }
   }

   /**
    * Jackson entry point that stores all four values exactly as given, so any of them may be null.
    */
   @JsonCreator
   public EmailSettings(@JsonProperty("smtpServerPassword") final String smtpServerPassword,
                        @JsonProperty("smtpServerPasswordSet") final Boolean smtpServerPasswordSet,
                        @JsonProperty("smtpServerAuthNeeded") final Boolean smtpServerAuthNeeded,
                        @JsonProperty("isSmtpServerConfigured") final Boolean isSmtpServerConfigured) {
      this.smtpServerPassword = smtpServerPassword;
      this.smtpServerPasswordSet = smtpServerPasswordSet;
      this.smtpServerAuthNeeded = smtpServerAuthNeeded;
      this.isSmtpServerConfigured = isSmtpServerConfigured;

   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      EmailSettings that = (EmailSettings) o;
      return Objects.equals(smtpServerPassword, that.smtpServerPassword) &&
            Objects.equals(smtpServerPasswordSet, that.smtpServerPasswordSet) &&
            Objects.equals(smtpServerAuthNeeded, that.smtpServerAuthNeeded) &&
            Objects.equals(isSmtpServerConfigured, that.isSmtpServerConfigured);
   }

   @Override
   public int hashCode() {

      return Objects.hash(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded, isSmtpServerConfigured);
   }

   @Override
   public String toString() {
      // The password is replaced by the fixed text '(censored)' so it stays out of logs; the other
      // three fields print as they are.
      return "EmailSettings [smtpServerPassword='(censored)', smtpServerPasswordSet=" + smtpServerPasswordSet
            + ", smtpServerAuthNeeded=" + smtpServerAuthNeeded + ", isSmtpServerConfigured=" + isSmtpServerConfigured
            + "]";
   }

   
}
