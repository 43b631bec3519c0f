/*
 * Holds the thumbprint and password for a manager update, read from JSON. toString masks the
 * password by printing password='(censored)', so logging the object does not reveal it.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import javax.validation.constraints.NotNull;

@Since("4.2")
public class NsxvManagerUpdateSpec {

   @NotNull public final String thumbprint;
   @NotNull public final String password;

   @JsonCreator
   public NsxvManagerUpdateSpec(
         @JsonProperty("thumbprint") String thumbprint,
         @JsonProperty("password") String password) {
      this.thumbprint = thumbprint;
      this.password = password;
   }

   @Override
   public String toString() {
      return "NsxvManagerUpdateSpec{thumbprint='" + thumbprint + "', password='(censored)'}";
   }
}
