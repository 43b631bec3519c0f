/*
 * Bundles a manager's configuration response, its effective management endpoint configuration and
 * the list of its replicators into one immutable JSON model, with value equality, hashing and
 * toString over those three parts.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.manager.api.ManagerConfigResponse;
import com.vmware.h4.manager.api.model.ReplicatorInfo;

import java.util.List;
import java.util.Objects;

public class ManagerInfo {

   public final ManagerConfigResponse manager;

   public final MgmtEndpointConfiguration effectiveEndpoints;

   public final List<ReplicatorInfo> replicators;

   @JsonCreator
   public ManagerInfo(
         @JsonProperty("manager") ManagerConfigResponse manager,
         @JsonProperty("effectiveEndpoints") MgmtEndpointConfiguration effectiveEndpoints,
         @JsonProperty("replicators") List<ReplicatorInfo> replicators) {
      this.manager = manager;
      this.effectiveEndpoints = effectiveEndpoints;
      // The list reference is kept as passed, with no copy made here, so changes made through the
      // caller's reference show through this field.
      this.replicators = replicators;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ManagerInfo that = (ManagerInfo) o;
      // List equality is order-sensitive, so the same replicators in a different order make two
      // ManagerInfo values unequal; a null part matches only null.
      return Objects.equals(manager, that.manager) &&
             Objects.equals(effectiveEndpoints, that.effectiveEndpoints) &&
             Objects.equals(replicators, that.replicators);
   }

   @Override
   public int hashCode() {
      return Objects.hash(manager, effectiveEndpoints, replicators);
   }

   @Override
   public String toString() {
      return "ManagerInfo{" +
             "manager=" + manager +
             ", effectiveEndpoints=" + effectiveEndpoints +
             ", replicators=" + replicators +
             '}';
   }
}
