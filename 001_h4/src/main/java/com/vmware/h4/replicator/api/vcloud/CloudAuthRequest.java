/*
 * Immutable login pair read from JSON, whose toString hides the password while equals and hashCode
 * still include it.
 */
package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

public class CloudAuthRequest {

   @NotBlank
   public final String orgUser;

   @NotBlank
   public final String orgPassword;

   @JsonCreator
   public CloudAuthRequest(@JsonProperty("orgUser") String orgUser,
                           @JsonProperty("orgPassword") String orgPassword) {

      this.orgUser = orgUser;
      this.orgPassword = orgPassword;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // instanceof also admits subclasses, and a null argument fails this test, so the method
      // returns false.
      if (!(obj instanceof CloudAuthRequest))
         return false;
      CloudAuthRequest that = (CloudAuthRequest)obj;
      return Objects.equals(orgUser, that.orgUser) &&
             Objects.equals(orgPassword, that.orgPassword);
   }

   @Override
   public int hashCode() {
      return Objects.hash(orgUser, orgPassword);
   }

   @Override
   public String toString() {
      return "CloudAuthRequest{" +
             "orgUser='" + orgUser + '\'' +
             ", orgPassword=(censored)" +
             '}';
   }
}
