/*
 * Immutable value for SMTP and alert email configuration that Jackson builds through the
 * eight-argument constructor. The shorter constructor and every with-method funnel into that
 * constructor. Each with-method copies all fields and replaces one, so an update yields a new
 * object and leaves this one untouched. Equality and hashing cover all eight fields, password
 * included, while toString hides the password.
 */
package com.vmware.h4.common.api.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.1")
public class EmailSettings {
   public final String smtpServerPassword;
   /**
    * The Boolean wrappers can hold null as well as true or false, so a payload that omits a key
    * leaves null here.
    */
   public final Boolean smtpServerPasswordSet;
   public final Boolean smtpServerAuthNeeded;
   public final Boolean isSmtpServerConfigured;

   @Since("4.6")
   public final SmtpServerSettings smtpServerSettings;
   @Since("4.6")
   public final String fromEmailAddress;
   @Since("4.6")
   public final String defaultSubjectPrefix;
   /**
    * The list is stored exactly as passed, with no copy made, so later changes to the caller's
    * list show through this object and through every copy made by the with-methods.
    */
   @Since("4.6")
   public final List<String> alertEmailTo;

   @JsonCreator
   public EmailSettings(@JsonProperty("smtpServerPassword") String smtpServerPassword,
                        @JsonProperty("smtpServerPasswordSet") Boolean smtpServerPasswordSet,
                        @JsonProperty("smtpServerAuthNeeded") Boolean smtpServerAuthNeeded,
                        @JsonProperty("isSmtpServerConfigured") Boolean isSmtpServerConfigured,
                        @JsonProperty("smtpServerSettings") SmtpServerSettings smtpServerSettings,
                        @JsonProperty("fromEmailAddress") String fromEmailAddress,
                        @JsonProperty("defaultSubjectPrefix") String defaultSubjectPrefix,
                        @JsonProperty("alertEmailTo") List<String> alertEmailTo) {
      this.smtpServerPassword = smtpServerPassword;
      this.smtpServerPasswordSet = smtpServerPasswordSet;
      this.smtpServerAuthNeeded = smtpServerAuthNeeded;
      this.isSmtpServerConfigured = isSmtpServerConfigured;
      this.smtpServerSettings = smtpServerSettings;
      this.fromEmailAddress = fromEmailAddress;
      this.defaultSubjectPrefix = defaultSubjectPrefix;
      this.alertEmailTo = alertEmailTo;
   }

   /**
    * Builds the four-field form; smtpServerSettings, fromEmailAddress, defaultSubjectPrefix and
    * alertEmailTo come out null.
    */
   public EmailSettings(String smtpServerPassword, Boolean smtpServerPasswordSet,
                        Boolean smtpServerAuthNeeded, Boolean isSmtpServerConfigured) {
      this(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded, isSmtpServerConfigured,
          null, null, null, null);
   }

   /**
    * Returns a copy with only the password replaced; smtpServerPasswordSet is copied as is and is
    * not recomputed from the new value.
    */
   public EmailSettings withSmtpServerPassword(String smtpServerPassword) {
      return new EmailSettings(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded,
          isSmtpServerConfigured, smtpServerSettings, fromEmailAddress, defaultSubjectPrefix,
          alertEmailTo);
   }

   /**
    * The primitive parameter is boxed on assignment, so the copy's smtpServerAuthNeeded is never
    * null even if this object's was.
    */
   public EmailSettings withSmtpServerAuthNeeded(boolean smtpServerAuthNeeded) {
      return new EmailSettings(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded,
          isSmtpServerConfigured, smtpServerSettings, fromEmailAddress, defaultSubjectPrefix,
          alertEmailTo);
   }

   /**
    * Same pattern as the auth flag: the boolean is boxed, so isSmtpServerConfigured is non-null in
    * the copy while all other fields carry over.
    */
   public EmailSettings withSmtpServerConfigured(boolean isSmtpServerConfigured) {
      return new EmailSettings(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded,
          isSmtpServerConfigured, smtpServerSettings, fromEmailAddress, defaultSubjectPrefix,
          alertEmailTo);
   }

   /**
    * Replaces only the nested server settings, which may be null; the copy shares the same
    * alertEmailTo list instance with this object.
    */
   public EmailSettings withSmtpServerSettings(SmtpServerSettings smtpServerSettings) {
      return new EmailSettings(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded,
          isSmtpServerConfigured, smtpServerSettings, fromEmailAddress, defaultSubjectPrefix,
          alertEmailTo);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) { return true; }
      if (o == null || getClass() != o.getClass()) { return false; }
      EmailSettings that = (EmailSettings) o;
      // Compares every field null-safely, password included, so two settings that differ only in
      // password are unequal even though their toString output is identical.
      return Objects.equals(smtpServerPassword, that.smtpServerPassword) &&
          Objects.equals(smtpServerPasswordSet, that.smtpServerPasswordSet) &&
          Objects.equals(smtpServerAuthNeeded, that.smtpServerAuthNeeded) &&
          Objects.equals(isSmtpServerConfigured, that.isSmtpServerConfigured) &&
          Objects.equals(smtpServerSettings, that.smtpServerSettings) &&
          Objects.equals(fromEmailAddress, that.fromEmailAddress) &&
          Objects.equals(defaultSubjectPrefix, that.defaultSubjectPrefix) &&
          Objects.equals(alertEmailTo, that.alertEmailTo);
   }

   @Override
   public int hashCode() {
      return Objects
          .hash(smtpServerPassword, smtpServerPasswordSet, smtpServerAuthNeeded,
              isSmtpServerConfigured, smtpServerSettings, fromEmailAddress, defaultSubjectPrefix,
              alertEmailTo);
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("EmailSettings{");
      // Writes a fixed placeholder instead of the password, so the password never appears in this
      // string; smtpServerPasswordSet is still printed beside it.
      sb.append("smtpServerPassword='<censored>'");
      sb.append(", smtpServerPasswordSet=").append(smtpServerPasswordSet);
      sb.append(", smtpServerAuthNeeded=").append(smtpServerAuthNeeded);
      sb.append(", isSmtpServerConfigured=").append(isSmtpServerConfigured);
      sb.append(", smtpServerSettings=").append(smtpServerSettings);
      sb.append(", fromEmailAddress='").append(fromEmailAddress).append('\'');
      sb.append(", defaultSubjectPrefix='").append(defaultSubjectPrefix).append('\'');
      sb.append(", alertEmailTo=").append(alertEmailTo);
      sb.append('}');
      return sb.toString();
   }
}
