/*
 * Immutable description of one source disk that pairs its numeric key with its UUID and
 * replication id, filled by Jackson.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Source disk information
 */
public class SourceDiskInfo {

   public final int key;
   public final UUID uuid;
   public final String replicationId;

   /**
    * The JSON keys key and replicationId, not the parameter names diskKey and diskReplicationId,
    * decide the mapping; key is a primitive int, so it can never be null.
    */
   @JsonCreator
   public SourceDiskInfo(
         @JsonProperty("key")
         int diskKey,
         @JsonProperty("uuid")
         UUID uuid,
         @JsonProperty("replicationId")
         String diskReplicationId
   ) {
      this.key = diskKey;
      this.uuid = uuid;
      this.replicationId = diskReplicationId;
   }

   @Override
   public String toString() {
      return "SourceDiskInfo{" +
            "key=" + key +
            ", uuid=" + uuid +
            ", replicationId='" + replicationId + '\'' +
            '}';
   }
}
