/*
 * Immutable value object describing an SMTP server connection, built by Jackson from JSON through
 * its annotated constructor and compared, hashed and printed field by field.
 */
package com.vmware.h4.common.api.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.6")
public class SmtpServerSettings {
   /**
    * Only validation enforces the non-null host, and only when a validator runs; the constructor
    * accepts null.
    */
   @NotNull
   public final String host;
   /**
    * As a primitive, port cannot be null: with default Jackson settings an absent port arrives as
    * 0, and the same holds for isUseAuthentication arriving as false.
    */
   public final int port;
   public final boolean isUseAuthentication;
   /**
    * Nothing ties username to isUseAuthentication, so a username may be set while authentication
    * is off.
    */
   public final String username;
   public final SmtpSecureMode smtpSecureMode;
   public final String sslTrustStore;

   @JsonCreator
   public SmtpServerSettings(@JsonProperty("host") String host,
                             @JsonProperty("port") int port,
                             @JsonProperty("isUseAuthentication") boolean isUseAuthentication,
                             @JsonProperty("username") String username,
                             @JsonProperty("smtpSecureMode") SmtpSecureMode smtpSecureMode,
                             @JsonProperty("sslTrustStore") String sslTrustStore) {
      this.host = host;
      this.port = port;
      this.isUseAuthentication = isUseAuthentication;
      this.username = username;
      this.smtpSecureMode = smtpSecureMode;
      this.sslTrustStore = sslTrustStore;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      SmtpServerSettings that = (SmtpServerSettings) o;
      // Objects.equals boxes the int and boolean fields, so for them it gives the same result as
      // comparing with ==.
      return Objects.equals(this.host, that.host) &&
             Objects.equals(this.port, that.port) &&
             Objects.equals(this.isUseAuthentication, that.isUseAuthentication) &&
             Objects.equals(this.username, that.username) &&
             Objects.equals(this.smtpSecureMode, that.smtpSecureMode) &&
             Objects.equals(this.sslTrustStore, that.sslTrustStore);
   }

   @Override
   public int hashCode() {
      return Objects.hash(host, port, isUseAuthentication, username, smtpSecureMode, sslTrustStore);
   }

   @Override
   public String toString() {
      return "SmtpServerSettings{" +
            "host='" + host + '\'' +
            ", port=" + port +
            ", isUseAuthentication=" + isUseAuthentication +
            ", username='" + username + '\'' +
            ", smtpSecureMode=" + smtpSecureMode +
            ", sslTrustStore='" + sslTrustStore + '\'' +
            '}';
   }

   /**
    * The three modes are the only values Jackson accepts for smtpSecureMode besides null.
    */
   public enum SmtpSecureMode {
      NONE,
      START_TLS,
      SSL
   }
}
