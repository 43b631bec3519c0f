package com.vmware.h4.cloud.api.model.billing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.manager.api.billing.UMReplicationInfo;

import java.util.Objects;

/**
 * Metering information for replication or migration operation - Cloud.
 *
 */
@Since("4.4")
public class CloudUMReplicationInfo extends UMReplicationInfo {

   /**
    * sourceOrg and destinationOrg are the only state added to the inherited metering fields. A new
    * field here must also be added to equals, hashCode and toString.
    */
   public final String sourceOrg;
   public final String destinationOrg;

   /**
    * Metering information for replication or migration operation - Cloud.
    *
    * @param replicationId local unique identifier for replication operation
    * @param sourceSite source site for replication
    * @param sourceOrg source organization for replication/migration operation
    * @param destinationSite destination site of replication/migration operation
    * @param destinationOrg destination organization for replication/migration operation
    * @param sourceVcId local unique identifier for source VC
    * @param sourceVmId local unique identifier for source VM
    * @param isMigration boolean value indicating whether the operation is COLD migration
    * @param isProviderSource boolean value indicating whether the source site belongs to a Provider
    * @param isProviderDestination boolean value indicating whether the destination site belongs to a Provider
    * @param owner of replication/migration operation
    */
   @JsonCreator
   public CloudUMReplicationInfo(@JsonProperty("replicationId") String replicationId, 
                                 @JsonProperty("sourceSite") String sourceSite,
                                 @JsonProperty("sourceOrg") String sourceOrg,
                                 @JsonProperty("destinationSite") String destinationSite, 
                                 @JsonProperty("destinationOrg") String destinationOrg,
                                 @JsonProperty("sourceVcId") String sourceVcId,
                                 @JsonProperty("sourceVmId") String sourceVmId,
                                 @JsonProperty("isMigration") boolean isMigration,
                                 @JsonProperty("isProviderSource") boolean isProviderSource,
                                 @JsonProperty("isProviderDestination") boolean isProviderDestination,
                                 @JsonProperty("owner") String owner) {
      // The parent constructor takes the same values minus the two org fields, in its own order.
      // Many adjacent parameters are Strings, so a reordering would compile and silently swap
      // values.
      super(replicationId, sourceSite, destinationSite, sourceVcId, sourceVmId,
          isMigration, isProviderSource, isProviderDestination, owner);
      this.sourceOrg = sourceOrg;
      this.destinationOrg = destinationOrg;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Comparing getClass rather than using instanceof means this equals only another
      // CloudUMReplicationInfo. A plain UMReplicationInfo or another subclass with the same
      // inherited values never matches.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // Inherited fields are checked by the parent first. The org values may be null, hence
      // Objects.equals.
      if (!super.equals(o)) {
         return false;
      }
      CloudUMReplicationInfo that = (CloudUMReplicationInfo) o;
      return Objects.equals(sourceOrg, that.sourceOrg)
              && Objects.equals(destinationOrg, that.destinationOrg);
   }

   @Override
   public int hashCode() {
      // super.hashCode() is folded in because equals also relies on super.equals, so equal objects
      // hash alike.
      return Objects.hash(super.hashCode(), sourceOrg, destinationOrg);
   }

   @Override
   public String toString() {
      return "CloudUMReplicationInfo{"
              + "sourceOrg='" + sourceOrg
              + "', destinationOrg='" + destinationOrg
              + "', replicationId='" + replicationId
              + "', sourceSite='" + sourceSite
              + "', destinationSite='" + destinationSite
              + "', sourceVcId='" + sourceVcId
              + "', sourceVmId='" + sourceVmId
              + "', isMigration=" + isMigration
              + ", isProviderSource=" + isProviderSource
              + ", isProviderDestination=" + isProviderDestination
              + ", owner='" + owner
              + "'}";
   }
}
