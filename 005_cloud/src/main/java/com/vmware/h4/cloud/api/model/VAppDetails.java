/*
 * Extends the base vApp view with a list of per-VM details, and lets Jackson build it from JSON
 * through the annotated constructor. Equality and hashing add vms on top of the base checks, and
 * toString prints vms first.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class VAppDetails extends VAppBase {

   /**
    * Holds the list reference passed to the constructor; no copy is made here.
    */
   public final List<VirtualMachineDetails> vms;

   /**
    * Each JSON key maps to the parameter of the same name. With Jackson's default settings,
    * missing boolean or long keys become false or 0, and a missing vms becomes null.
    */
   @JsonCreator
   public VAppDetails(@JsonProperty("id") String id,
                      @JsonProperty("replicated") boolean replicated,
                      @JsonProperty("replicationDestination") String replicationDestination,
                      @JsonProperty("name") String name,
                      @JsonProperty("deployed") boolean deployed,
                      @JsonProperty("expired") boolean expired,
                      @JsonProperty("inMaintenanceMode") boolean inMaintenanceMode,
                      @JsonProperty("orgId") String orgId,
                      @JsonProperty("org") String org,
                      @JsonProperty("vdcId") String vdcId,
                      @JsonProperty("vdcName") String vdcName,
                      @JsonProperty("status") String status,
                      @JsonProperty("createdOn") long createdOn,
                      @JsonProperty("vms") List<VirtualMachineDetails> vms) {
      // Arguments go in the base constructor's order, with orgId and org before vdcId, even though
      // the JSON keys can arrive in any order.
      super(id, replicated, replicationDestination, name, deployed, expired, inMaintenanceMode,
            orgId, org, vdcId, vdcName, status, createdOn);
      this.vms = vms;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The argument itself must be a VAppDetails, so a plain VAppBase never equals a VAppDetails
      // when checked from this side.
      if (!(o instanceof VAppDetails)) return false;
      if (!super.equals(o)) return false;
      VAppDetails that = (VAppDetails) o;
      // List equality compares elements in order, so the same VMs in a different order make the
      // two objects unequal.
      return Objects.equals(vms, that.vms);
   }

   @Override
   public int hashCode() {
      // Combines the base hash with vms, matching the fields that equals checks.
      return Objects.hash(super.hashCode(), vms);
   }

   @Override
   public String toString() {
      return "VAppDetails{" +
             "vms=" + vms +
             ", id='" + id + '\'' +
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
