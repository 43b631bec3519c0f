/*
 * Immutable unpair request holding one required replicator ID, which Jackson binds through the
 * annotated constructor. Equality and hashing depend on that ID alone.
 */
package com.vmware.h4.cloud.api.model.peer.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

/**
 * Unpair request model. This request is used to remove a pairing with an on-premises vCenter.
 */
public class VcenterUnpairRequest {

   /**
    * A null ID fails validation once a validator runs on the request.
    */
   @NotNull
   public final UUID replicatorId;

   @JsonCreator
   public VcenterUnpairRequest(@JsonProperty("replicatorId") UUID replicatorId) {
      this.replicatorId = replicatorId;
   }

   @SuppressWarnings("SimplifiableIfStatement")
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;

      // The instanceof test also returns false for null. Unlike the other models here, it accepts
      // subclass instances, not just the exact class.
      if (!(o instanceof VcenterUnpairRequest)) return false;

      VcenterUnpairRequest that = (VcenterUnpairRequest) o;

      // Two requests whose IDs are both null compare as equal.
      return Objects.equals(replicatorId, that.replicatorId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(replicatorId);
   }

   @Override
   public String toString() {
      return "VcenterUnpairRequest{" +
             "replicatorId=" + replicatorId +
             '}';
   }
}
