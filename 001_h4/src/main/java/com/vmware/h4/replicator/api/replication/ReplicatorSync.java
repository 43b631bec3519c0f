/*
 * JSON-deserializable bundle of what a replicator reports in one sync: destination and source
 * replications, peer LWD settings, VM config infos and support bundle UUIDs. It declares no equals
 * or hashCode, so instances compare by identity.
 */
package com.vmware.h4.replicator.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;

import java.util.List;
import java.util.UUID;

public class ReplicatorSync {
   public final List<DestinationReplication> destinationReplications;
   public final List<SourceReplication> sourceReplications;
   public final List<LwdSettings> peerLwdSettings;
   public final List<VmConfigInfo> vmConfigInfos;
   public final List<UUID> supportBundles;

   /**
    * Each list is stored exactly as received with no null substitution or wrapping, so a missing
    * JSON key leaves its field null and callers must check before iterating.
    */
   @JsonCreator
   public ReplicatorSync(@JsonProperty("destinationReplications")List<DestinationReplication> destinationReplications,
                         @JsonProperty("sourceReplications") List<SourceReplication> sourceReplications,
                         @JsonProperty("peerLwdSettings")List<LwdSettings> peerLwdSettings,
                         @JsonProperty("vmConfigInfos")List<VmConfigInfo> vmConfigInfos,
                         @JsonProperty("supportBundles")List<UUID> supportBundles) {
      this.destinationReplications = destinationReplications;
      this.sourceReplications = sourceReplications;
      this.peerLwdSettings = peerLwdSettings;
      this.vmConfigInfos = vmConfigInfos;
      this.supportBundles = supportBundles;
   }
}
