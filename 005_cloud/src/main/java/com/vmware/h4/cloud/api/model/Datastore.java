/*
 * Immutable JSON model of a datastore: identifiers such as moRef and vimServerId, plus capacity
 * figures held as doubles exactly as supplied. No value is derived here; usedCapacityPercent is
 * stored as given, not computed from usedCapacity and totalCapacity. Equality compares all twelve
 * fields and hashCode hashes the same twelve, so the two stay consistent.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class Datastore {

   public final String id;
   public final String name;
   public final String type;
   public final String moRef;
   public final String vimServerId;
   @Since("3.5")
   public final String vimServerInstanceUuid;
   public final double totalCapacity;
   public final double usedCapacity;
   public final double usedCapacityPercent;
   public final double provisionedSpace;
   public final double requestedStorage;
   /**
    * The field is a boxed Boolean, but the constructor takes a primitive boolean, so an instance
    * built here never has a null isCluster. An isCluster that is absent from the JSON arrives as
    * false under Jackson's default handling of primitives.
    */
   @Since("4.4")
   public final Boolean isCluster;

   @JsonCreator
   public Datastore(
         @JsonProperty("id") String id,
         @JsonProperty("name") String name,
         @JsonProperty("type") String type,
         @JsonProperty("moRef") String moRef,
         @JsonProperty("vimServerId") String vimServerId,
         @JsonProperty("vimServerInstanceUuid") String vimServerInstanceUuid,
         @JsonProperty("totalCapacity") double totalCapacity,
         @JsonProperty("usedCapacity") double usedCapacity,
         @JsonProperty("usedCapacityPercent") double usedCapacityPercent,
         @JsonProperty("provisionedSpace") double provisionedSpace,
         @JsonProperty("requestedStorage") double requestedStorage,
         @JsonProperty("isCluster") boolean isCluster) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.moRef = moRef;
      this.vimServerId = vimServerId;
      this.vimServerInstanceUuid = vimServerInstanceUuid;
      this.totalCapacity = totalCapacity;
      this.usedCapacity = usedCapacity;
      this.usedCapacityPercent = usedCapacityPercent;
      this.provisionedSpace = provisionedSpace;
      this.requestedStorage = requestedStorage;
      this.isCluster = isCluster;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // This is an exact-class check, so subclass instances never equal a Datastore.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      Datastore datastore = (Datastore) o;
      // Double.compare, unlike ==, treats NaN as equal to NaN and separates 0.0 from -0.0.
      // Double.compare(0.0, -0.0) is 1, so two datastores that differ only in the sign of a zero
      // capacity are unequal. This matches Double.hashCode, which Objects.hash uses after boxing,
      // so equal objects keep equal hashes.
      return Double.compare(datastore.totalCapacity, totalCapacity) == 0 &&
             Double.compare(datastore.usedCapacity, usedCapacity) == 0 &&
             Double.compare(datastore.usedCapacityPercent, usedCapacityPercent) == 0 &&
             Double.compare(datastore.provisionedSpace, provisionedSpace) == 0 &&
             Double.compare(datastore.requestedStorage, requestedStorage) == 0 &&
             Objects.equals(id, datastore.id) &&
             Objects.equals(name, datastore.name) &&
             Objects.equals(type, datastore.type) &&
             Objects.equals(moRef, datastore.moRef) &&
             Objects.equals(vimServerId, datastore.vimServerId) &&
             Objects.equals(vimServerInstanceUuid, datastore.vimServerInstanceUuid) &&
             Objects.equals(isCluster, datastore.isCluster);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, name, type, moRef, vimServerId, vimServerInstanceUuid, totalCapacity, usedCapacity, usedCapacityPercent,
            provisionedSpace, requestedStorage, isCluster);
   }

   @Override
   public String toString() {
      // Strings are wrapped in single quotes and numbers printed raw, so a null id prints as
      // id='null'.
      return "Datastore{" +
             "id='" + id + '\'' +
             ", name='" + name + '\'' +
             ", type='" + type + '\'' +
             ", moRef='" + moRef + '\'' +
             ", vimServerId='" + vimServerId + '\'' +
             ", vimServerInstanceUuid='" + vimServerInstanceUuid + '\'' +
             ", totalCapacity=" + totalCapacity +
             ", usedCapacity=" + usedCapacity +
             ", usedCapacityPercent=" + usedCapacityPercent +
             ", provisionedSpace=" + provisionedSpace +
             ", requestedStorage=" + requestedStorage +
             ", isCluster=" + isCluster +
             '}';
   }
}
