/*
 * Carries the changes requested when reconfiguring a replication: description, RPO, data
 * connection type, quiescing, retention policy, source and destination changes, SLA profile id and
 * initial sync time. Jackson builds it through the annotated constructor, which turns a missing
 * RPO into -1. A second constructor takes Optionals for the first six values and leaves the rest
 * null. Instances are immutable: each with... method returns a new object built from this one's
 * fields with some replaced, and each goes through the main constructor and its RPO rule.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;

@ApiModel(description = "Represents the settings that can be used when reconfiguring a replication.")
public class C4ReplicationReconfigureSettings {

   @ApiModelProperty(example = "${c4ReplicationReconfigureSettings.description.example}",
                     value = "${c4ReplicationReconfigureSettings.description.description}")
   public final String description;

   /**
    * Never null after construction: an absent value is stored as -1, so code reading it cannot
    * tell a missing RPO from an explicit -1.
    */
   @ApiModelProperty(example = "${c4ReplicationReconfigureSettings.rpo.example}",
                     value = "${c4ReplicationReconfigureSettings.rpo.description}")
   public final Integer rpo;

   @ApiModelProperty(example = "${c4ReplicationReconfigureSettings.dataConnectionType.example}",
                     value = "${c4ReplicationReconfigureSettings.dataConnectionType.description}")
   public final LwdConnectionType dataConnectionType;

   @ApiModelProperty(example = "${c4ReplicationReconfigureSettings.quiesced.example}",
                     value = "${c4ReplicationReconfigureSettings.quiesced.description}")
   public final Boolean quiesced;

   @ApiModelProperty(value = "${c4ReplicationReconfigureSettings.retentionPolicy.description}")
   @Valid
   public final RetentionPolicy retentionPolicy;
   
   @ApiModelProperty(value = "${c4ReplicationReconfigureSettings.sourceReconfigure.description}")
   @Since("3.5")
   public final ReplicationSourceReconfigure sourceReconfigure;

   @ApiModelProperty(value = "${c4ReplicationReconfigureSettings.destinationReconfigure.description}")
   @Since("4.3")
   public final ReplicationDestinationReconfigure destinationReconfigure;

   @ApiModelProperty(example = "c4ReplicationReconfigureSettings.slaProfileId.example",
                     value = "${c4ReplicationReconfigureSettings.slaProfileId.description}")
   @Since("4")
   public final String slaProfileId;

   @ApiModelProperty(example = "${c4ReplicationReconfigureSettings.initialSyncTime.example}",
                     value = "${c4ReplicationReconfigureSettings.initialSyncTime.description}")
   @Since("4.3")
   public final Long initialSyncTime;

   /**
    * The last JSON property, initialSyncTime, is bound to the parameter slaTimeStamp, whose value
    * is stored in the initialSyncTime field.
    */
   @JsonCreator
   public C4ReplicationReconfigureSettings(@JsonProperty("description") String description,
                                           @JsonProperty("rpo") Integer rpo,
                                           @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType,
                                           @JsonProperty("quiesced") Boolean quiesced,
                                           @JsonProperty("retentionPolicy") RetentionPolicy retentionPolicy,
                                           @JsonProperty("sourceReconfigure") ReplicationSourceReconfigure sourceReconfigure,
                                           @JsonProperty("destinationReconfigure") ReplicationDestinationReconfigure destinationReconfigure,
                                           @JsonProperty("slaProfileId") String slaProfileId,
                                           @JsonProperty("initialSyncTime") Long slaTimeStamp) {
      this.description = description;
      // Example: a JSON body without rpo yields rpo = -1, while rpo = 15 is kept as 15, so those
      // two inputs differ but null and -1 give equal objects.
      this.rpo = rpo == null ? -1 : rpo;
      this.dataConnectionType = dataConnectionType;
      this.quiesced = quiesced;
      this.retentionPolicy = retentionPolicy;
      this.sourceReconfigure = sourceReconfigure;
      this.destinationReconfigure = destinationReconfigure;
      this.slaProfileId = slaProfileId;
      this.initialSyncTime = slaTimeStamp;
   }

   public C4ReplicationReconfigureSettings(Optional<String> description,
                                           Optional<Integer> rpo,
                                           Optional<LwdConnectionType> dataConnectionType,
                                           Optional<Boolean> quiesced,
                                           Optional<RetentionPolicy> retentionPolicy,
                                           Optional<ReplicationSourceReconfigure> replicationReconfigureSource) {
      // An empty rpo becomes -1 here too, matching the null case of the main constructor;
      // destinationReconfigure, slaProfileId and initialSyncTime are always null on this path.
      this(description.orElse(null),
            rpo.orElse(-1),
            dataConnectionType.orElse(null),
            quiesced.orElse(null),
            retentionPolicy.orElse(null),
            replicationReconfigureSource.orElse(null),
            null,
            null,
            null);
   }

   /**
    * Copies every field and swaps only sourceReconfigure; passing null clears it.
    */
   public C4ReplicationReconfigureSettings withSourceReconfigure(ReplicationSourceReconfigure sourceReconfigure) {
      return new C4ReplicationReconfigureSettings(description,
         rpo,
         dataConnectionType,
         quiesced,
         retentionPolicy,
         sourceReconfigure,
         destinationReconfigure,
         slaProfileId,
         initialSyncTime);
   }

   /**
    * Replaces rpo, connection type, quiescing and retention policy with the profile's values and
    * records the profile id and the given sync time. Description, sourceReconfigure and
    * destinationReconfigure are kept. slaProfile is dereferenced directly, so a null profile
    * throws.
    */
   public C4ReplicationReconfigureSettings withSlaProfile(SlaProfile slaProfile, long initialSyncTime){
      return new C4ReplicationReconfigureSettings(description,
         slaProfile.rpo,
         slaProfile.dataConnectionType,
         slaProfile.quiesced,
         slaProfile.retentionPolicy,
         sourceReconfigure,
         destinationReconfigure,
         slaProfile.id,
         initialSyncTime);
   }

   /**
    * Keeps all other fields but sets slaProfileId to an empty string instead of null, so the
    * result does not equal an otherwise identical object whose slaProfileId is null.
    */
   public C4ReplicationReconfigureSettings withNoSlaProfile(){
      return new C4ReplicationReconfigureSettings(description,
         rpo,
         dataConnectionType,
         quiesced,
         retentionPolicy,
         sourceReconfigure,
         destinationReconfigure,
         "",
         initialSyncTime);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Uses instanceof, so unlike the other models in this package a subclass instance can
      // compare equal to this class.
      if (!(o instanceof C4ReplicationReconfigureSettings)) return false;
      C4ReplicationReconfigureSettings that = (C4ReplicationReconfigureSettings) o;
      return Objects.equals(description, that.description)
         && Objects.equals(rpo, that.rpo)
         && dataConnectionType == that.dataConnectionType
         && Objects.equals(quiesced, that.quiesced)
         && Objects.equals(retentionPolicy, that.retentionPolicy)
         && Objects.equals(sourceReconfigure, that.sourceReconfigure)
         && Objects.equals(destinationReconfigure, that.destinationReconfigure)
         && Objects.equals(slaProfileId, that.slaProfileId)
         && Objects.equals(initialSyncTime, that.initialSyncTime);
   }

   @Override
   public int hashCode() {
      // Hashes the same nine fields that equals compares, so equal settings hash alike.
      return Objects.hash(description, rpo, dataConnectionType,
                          quiesced, retentionPolicy, sourceReconfigure, destinationReconfigure, slaProfileId,initialSyncTime);
   }

   @Override
   public String toString() {
      return "C4ReplicationReconfigureSettings{" +
            "description='" + description + '\'' +
            ", rpo=" + rpo +
            ", dataConnectionType=" + dataConnectionType +
            ", quiesced=" + quiesced +
            ", retentionPolicy=" + retentionPolicy +
            ", sourceReconfigure=" + sourceReconfigure +
            ", destinationReconfigure=" + destinationReconfigure +
            ", slaProfileId='" + slaProfileId + '\'' +
            ", initialSyncTime=" + initialSyncTime +
            '}';
   }
}
