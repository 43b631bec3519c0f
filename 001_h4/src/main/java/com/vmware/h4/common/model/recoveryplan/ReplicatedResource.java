/*
 * Describes one replicated resource by replication id, name and type, with value-based equals and
 * hashCode over all three strings. The class constants hold two type strings, but the constructor
 * does not check resourceType against them. Any string, including null, is stored.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Since("4.5")
@ApiModel(description = "Represents information related to a replicated resource.")
public class ReplicatedResource {

   /**
    * Type strings are compared case-sensitively by equals, so a resource built with "vm" is not
    * equal to one built with VM_TYPE, "VM".
    */
   public static final String VM_TYPE = "VM";
   public static final String VAPP_TYPE = "VAPP";

   @ApiModelProperty(
      value = "${replicatedSource.replicationId.description}",
      example = "${replicatedSource.replicationId.example}"
   )
   public final String replicationId;

   @ApiModelProperty(
      value = "${replicatedSource.resourceName.description}",
      example = "${replicatedSource.resourceName.example}"
   )
   public final String resourceName;

   @ApiModelProperty(
      value = "${replicatedSource.resourceType.description}",
      example = "${replicatedSource.resourceType.example}"
   )
   public final String resourceType;

   @JsonCreator
   public ReplicatedResource(
      @JsonProperty("replicationId") final String replicationId,
      @JsonProperty("resourceName") final String resourceName,
      @JsonProperty("resourceType") final String resourceType
   ) {
      // Assigns the three strings unchanged; there is no trimming or normalisation, so a name with
      // a trailing space stays distinct from one without.
      this.replicationId = replicationId;
      this.resourceName = resourceName;
      this.resourceType = resourceType;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if ((o == null) || (this.getClass() != o.getClass())) {
         return false;
      }
      final ReplicatedResource that = (ReplicatedResource) o;
      // All three fields must match, each null-safely. Two resources with the same replicationId
      // but different names are unequal, so step models holding lists of them compare unequal too.
      return Objects.equals(this.replicationId, that.replicationId) &&
             Objects.equals(this.resourceName, that.resourceName) &&
             Objects.equals(this.resourceType, that.resourceType);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.replicationId, this.resourceName, this.resourceType);
   }

   @Override
   public String toString() {
      return "ReplicatedResource{" +
             "replicationId='" + this.replicationId + '\'' +
             ", resourceName='" + this.resourceName + '\'' +
             ", resourceType='" + this.resourceType + '\'' +
             '}';
   }
}
