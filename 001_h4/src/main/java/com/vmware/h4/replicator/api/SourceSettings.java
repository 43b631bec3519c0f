/*
 * Immutable replication settings for one source VM, read from JSON through the creator
 * constructor. Besides identity and schedule values, it holds the disk list, the destination Lwd
 * settings and the data connection type, from which the two derived flags are taken.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.replicator.api.lwd.LwdSettings;

import java.util.List;

import javax.validation.constraints.NotNull;

public class SourceSettings {

   public final String vcId;
   public final String vmId;
   public final String groupId;
   public final long rpo;
   /**
    * The annotation is checked only when bean validation runs; the constructor itself accepts
    * null, which is why both derived getters guard against it.
    */
   @NotNull
   public final LwdConnectionType dataConnectionType;
   public final boolean quiescing;
   public final List<SourceDiskInfo> disks;
   public final LwdSettings destinationLwdSettings;
   public final boolean paused;

   @JsonCreator
   public SourceSettings(
         @JsonProperty("vcId")
         String vcId,
         @JsonProperty("vmId")
         String vmId,
         @JsonProperty("groupId")
         String groupId,
         @JsonProperty("rpo")
         long rpo,
         @JsonProperty("dataConnectionType")
         LwdConnectionType dataConnectionType,
         @JsonProperty("quiescing")
         boolean quiescing,
         @JsonProperty("disks")
         List<SourceDiskInfo> disks,
         @JsonProperty("destinationLwdSettings")
         LwdSettings destinationLwdSettings,
         @JsonProperty("paused")
         boolean paused
   ) {
      this.vcId = vcId;
      this.vmId = vmId;
      this.groupId = groupId;
      this.rpo = rpo;
      this.dataConnectionType = dataConnectionType;
      this.quiescing = quiescing;
      this.disks = disks;
      this.destinationLwdSettings = destinationLwdSettings;
      this.paused = paused;
   }

   /**
    * Returns a wrapper Boolean so that a missing connection type yields null rather than false;
    * JsonIgnore keeps this derived value out of the JSON form.
    */
   @JsonIgnore
   public Boolean isCompressed() {
      return dataConnectionType == null ? null : dataConnectionType.isCompressed();
   }

   /**
    * Follows the same null rule as isCompressed and otherwise delegates to the connection type's
    * encryption flag.
    */
   @JsonIgnore
   public Boolean isEncrypted() {
      return dataConnectionType == null ? null : dataConnectionType.isEncrypted();
   }
}
