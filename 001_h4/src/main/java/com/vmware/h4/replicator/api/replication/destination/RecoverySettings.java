/*
 * Holds the two placements a recovery can use, one for a real failover and one for a test
 * failover, as an immutable value built by Jackson. Each wither returns a new object with one
 * placement replaced and the other carried over. FailoverTestPlacement's static converters can
 * turn either placement into the other's type.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Api(value = "${recovery.settings.example}")
@ApiModel(description = "Contains placement settings for failover and test failover respectively.")
public class RecoverySettings {

   @ApiModelProperty(value = "Placement settings which will be used on failover.")
   public final FailoverPlacement failoverPlacement;

   @ApiModelProperty(value = "Placement settings which will be used on test failover.")
   public final FailoverTestPlacement testPlacement;

   /**
    * Either placement is null when its property is missing from the JSON; nothing here fills in a
    * default.
    */
   @JsonCreator
   public RecoverySettings(@JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement,
                           @JsonProperty("testPlacement") FailoverTestPlacement testPlacement) {
      this.failoverPlacement = failoverPlacement;
      this.testPlacement = testPlacement;
   }

   /**
    * Passing null removes the failover placement in the copy; the test placement is carried over
    * by reference.
    */
   public RecoverySettings withFailoverPlacement(FailoverPlacement failoverPlacement) {
      return new RecoverySettings(failoverPlacement, this.testPlacement);
   }

   public RecoverySettings withTestPlacement(FailoverTestPlacement testPlacement) {
      return new RecoverySettings(this.failoverPlacement, testPlacement);
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("RecoverySettings{");
      sb.append("failoverPlacement=").append(failoverPlacement);
      sb.append(", testPlacement=").append(testPlacement);
      sb.append('}');
      return sb.toString();
   }

   /**
    * Equality and the hash rest on both placements' own equals and hashCode, so two settings that
    * both lack a test placement match on that part.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      RecoverySettings that = (RecoverySettings) o;
      return Objects.equals(failoverPlacement, that.failoverPlacement) &&
            Objects.equals(testPlacement, that.testPlacement);
   }

   @Override
   public int hashCode() {
      return Objects.hash(failoverPlacement, testPlacement);
   }
}
