/*
 * Holds an immutable snapshot of a vApp's identity, placement and state flags, set once through
 * the constructor and compared field by field. Subclasses add their own fields and reuse the
 * equals and hashCode here through super calls.
 */
package com.vmware.h4.cloud.api.model;

import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class VAppBase {

   public final String id;
   public final boolean replicated;
   @Since("4")
   public final String replicationDestination;
   public final String name;
   public final boolean deployed;
   public final boolean expired;
   public final boolean inMaintenanceMode;
   public final String vdcId;
   public final String vdcName;
   public final String status;
   public final long createdOn;
   public final String orgId;
   public final String org;

   /**
    * Parameter order differs from field order: orgId and org come right after inMaintenanceMode
    * and before vdcId. Positional callers, such as the VAppDetails constructor, must follow this
    * order, not the field list.
    */
   public VAppBase(String id, boolean replicated, String replicationDestination, String name,
                   boolean deployed, boolean expired, boolean inMaintenanceMode, String orgId, String org,
                   String vdcId, String vdcName, String status, long createdOn) {
      this.id = id;
      this.replicated = replicated;
      this.replicationDestination = replicationDestination;
      this.name = name;
      this.deployed = deployed;
      this.expired = expired;
      this.inMaintenanceMode = inMaintenanceMode;
      this.orgId = orgId;
      this.org = org;
      this.vdcId = vdcId;
      this.vdcName = vdcName;
      this.status = status;
      this.createdOn = createdOn;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // This uses instanceof rather than getClass, so any subclass instance, such as VAppDetails,
      // passes this check and is compared on these base fields alone.
      if (!(o instanceof VAppBase)) return false;
      VAppBase vAppBase = (VAppBase) o;
      // The primitive flags and createdOn are compared with == first, then the reference fields
      // with Objects.equals, where two nulls count as equal.
      return replicated == vAppBase.replicated &&
             deployed == vAppBase.deployed &&
             expired == vAppBase.expired &&
             inMaintenanceMode == vAppBase.inMaintenanceMode &&
             createdOn == vAppBase.createdOn &&
             Objects.equals(replicationDestination, vAppBase.replicationDestination) &&
             Objects.equals(id, vAppBase.id) &&
             Objects.equals(name, vAppBase.name) &&
             Objects.equals(vdcId, vAppBase.vdcId) &&
             Objects.equals(vdcName, vAppBase.vdcName) &&
             Objects.equals(status, vAppBase.status) &&
             Objects.equals(orgId, vAppBase.orgId) &&
             Objects.equals(org, vAppBase.org);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the thirteen fields that equals compares, so equal objects get equal
      // hashes.
      return Objects.hash(id, replicated, replicationDestination, name, deployed, expired, inMaintenanceMode, vdcId,
                          vdcName, status, createdOn, orgId, org);
   }

   @Override
   public String toString() {
      // Among the string fields, only replicationDestination is printed without quotes. A null
      // quoted field shows as 'null', for example name='null'.
      return "VAppBase{" +
             "id='" + id + '\'' +
             ", replicated=" + replicated +
             ", replicationDestination=" + replicationDestination +
             ", name='" + name + '\'' +
             ", deployed=" + deployed +
             ", expired=" + expired +
             ", inMaintenanceMode=" + inMaintenanceMode +
             ", vdcId='" + vdcId + '\'' +
             ", vdcName='" + vdcName + '\'' +
             ", status='" + status + '\'' +
             ", createdOn=" + createdOn +
             ", orgId='" + orgId + '\'' +
             ", org='" + org + '\'' +
             '}';
   }
}
