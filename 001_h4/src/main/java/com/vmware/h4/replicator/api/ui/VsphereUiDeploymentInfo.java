/*
 * Carries an SSO username and password as two strings that Jackson reads from properties of the
 * same names. Bean validation marks both as required to be non-blank.
 */
package com.vmware.h4.replicator.api.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

public class VsphereUiDeploymentInfo {

   /**
    * NotBlank rejects null, empty and whitespace-only values, but only when a validator runs; the
    * constructor itself accepts any value.
    */
   @NotBlank
   public final String ssoUsername;

   @NotBlank
   public final String ssoPassword;

   @JsonCreator
   public VsphereUiDeploymentInfo(
         @JsonProperty("ssoUsername") String ssoUsername,
         @JsonProperty("ssoPassword") String ssoPassword) {
      this.ssoUsername = ssoUsername;
      this.ssoPassword = ssoPassword;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VsphereUiDeploymentInfo that = (VsphereUiDeploymentInfo) o;
      // Equality includes the password, so the same username with a different password is not
      // equal.
      return Objects.equals(ssoUsername, that.ssoUsername) &&
            Objects.equals(ssoPassword, that.ssoPassword);
   }

   @Override
   public int hashCode() {
      return Objects.hash(ssoUsername, ssoPassword);
   }

   /**
    * A null password prints as null, and any other value, even an empty one, prints as six
    * asterisks.
    */
   @Override
   public String toString() {
      // The password is masked so it never ends up in logs.
      return "VsphereUiDeploymentInfo{" +
            "ssoUsername='" + ssoUsername + '\'' +
            ", ssoPassword='" + (ssoPassword == null ? null : "******") + '\'' +
            '}';
   }
}
