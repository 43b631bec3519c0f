/*
 * Request body carrying a single target address for a test email, created by Jackson and compared
 * on that address alone.
 */
package com.vmware.h4.common.api.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.1")
public class EmailTestSpec {
   @NotNull
   public final String toEmailAddress;

   @JsonCreator
   public EmailTestSpec(@JsonProperty("toEmailAddress") String toEmailAddress) {
      this.toEmailAddress = toEmailAddress;
   }

   @Override
   public int hashCode() {
      return Objects.hash(toEmailAddress);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      EmailTestSpec other = (EmailTestSpec) obj;
      // Objects.equals makes two specs that both hold a null address compare equal.
      return Objects.equals(toEmailAddress, other.toEmailAddress);
   }

   @Override
   public String toString() {
      return "EmailTestSpec [toEmailAddress=" + toEmailAddress + "]";
   }
}
