/*
 * Holds the single recipient address for a test email. It is built from JSON and compared, hashed
 * and printed by that one address.
 */
package com.vmware.h4.cloud.api.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * Represents Email test data
 */
@Since("4.1")
public class EmailTestSpec {

   /**
    * Enforced only when a validator checks the object; the constructor itself accepts null without
    * complaint.
    */
   @NotNull
   public final String toEmailAddress;

   @JsonCreator
   public EmailTestSpec(@JsonProperty("toEmailAddress") final String toEmailAddress) {
      super();
      this.toEmailAddress = toEmailAddress;
   }

   @Override
   public int hashCode() {
      return Objects.hash(toEmailAddress);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      EmailTestSpec other = (EmailTestSpec) obj;
      // Compares with null safety, so two specs that both lack an address are equal.
      return Objects.equals(toEmailAddress, other.toEmailAddress);
   }

   @Override
   public String toString() {
      return "EmailTestSpec [toEmailAddress=" + toEmailAddress + "]";
   }

}
