/*
 * Holds the settings of one VM replication as an API model: recovery point objective, traffic
 * mode, quiescing, retention, delay before the initial sync, excluded disks, target disk type and
 * template-specific settings. Jackson builds it through the annotated constructor. A second
 * constructor copies the shared fields from a ReplicationSettings and attaches template settings.
 * withTemplateSettings returns a copy with only that field changed. Every field is final and
 * public, so a change means building a new instance. equals and hashCode cover all nine fields, so
 * instances with the same values work the same as keys in a map or members of a set.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.ReplicationSettings;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.TargetDiskType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Settings required to configure a VM replication.")
public class VmReplicationSettings {
   @ApiModelProperty(value = "The descrioption of the replication.", example = "new description")
   public final String description;

   @ApiModelProperty(value = "Recovery point objective in minutes - if empty/omitted no change will be applied.",
                     example = "15")
   @NotNull
   public final int rpo;

   @ApiModelProperty(value =
         "What LWD traffic mode is supported. Can be PLAIN, ENCRYPTED or ENCRYPTED_COMPRESSED.",
                     example = "ENCRYPTED_COMPRESSED")
   public final LwdConnectionType dataConnectionType;

   /**
    * A boxed Boolean, so null can mark an omitted value. equals compares it with Objects.equals,
    * so two nulls count as equal.
    */
   @ApiModelProperty(value = "Replicated image guest quiescing - if empty/omitted no change will be applied.",
                     example = "true")
   public final Boolean quiesced;

   @ApiModelProperty("Replication instance retention policy - how many instances for what time to retain.")
   @NotNull
   public final RetentionPolicy retentionPolicy;

   /**
    * A primitive long compared with == in equals, so for example 0 and -1 make two settings
    * unequal even though both mean the sync is not delayed.
    */
   @ApiModelProperty(
         "Replication initial sync time. If in the past, 0 or negative, the sync will not be delayed." +
               " The time is specified as the difference, measured in milliseconds, between the current time" +
               " and midnight, January 1, 1970 UTC")
   public final long initialSyncTime;

   /**
    * Kept as the list that was passed in. equals relies on List.equals, so keys [1, 2] and [2, 1]
    * make two settings unequal.
    */
   @Since("3.5")
   @ApiModelProperty("A list of device keys of non-replicated disks.")
   public final List<Integer> excludedDiskKeys;

   @Since("4.3")
   @ApiModelProperty(value = "Optional type of virtual disks created on DR site. "
         + "Possible values are: [THIN, PREALLOCATED, PREALLOCATED_ZEROS].", example = "THIN")
   public final TargetDiskType targetDiskType;

   /**
    * Hidden from the generated API docs. It is the only field withTemplateSettings replaces, and
    * the ReplicationSettings constructor takes it as its own argument instead of reading it from
    * that object.
    */
   @Since("4.6")
   @ApiModelProperty(value = "Replication settings specific to vms that are part of a vApp template",
                     hidden = true)
   public final TemplateSettings templateSettings;

   /**
    * Jackson matches each JSON property to the parameter of the same name. Each value is assigned
    * as given, with no null checks or copying, so the caller and this object share any list passed
    * in.
    */
   @JsonCreator
   public VmReplicationSettings(
         @JsonProperty("description") String description,
         @JsonProperty("rpo") int rpo,
         @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType,
         @JsonProperty("quiesced") Boolean quiesced,
         @JsonProperty("retentionPolicy") RetentionPolicy retentionPolicy,
         @JsonProperty("initialSyncTime") long initialSyncTime,
         @JsonProperty("excludedDiskKeys") List<Integer> excludedDiskKeys,
         @JsonProperty("targetDiskType") TargetDiskType targetDiskType,
         @JsonProperty("templateSettings") TemplateSettings templateSettings) {
      this.description = description;
      this.rpo = rpo;
      this.dataConnectionType = dataConnectionType;
      this.quiesced = quiesced;
      this.retentionPolicy = retentionPolicy;
      this.initialSyncTime = initialSyncTime;
      this.excludedDiskKeys = excludedDiskKeys;
      this.targetDiskType = targetDiskType;
      this.templateSettings = templateSettings;
   }

   /**
    * Reads eight fields from replicationSettings and adds templateSettings. A null
    * replicationSettings throws NullPointerException at the first field read.
    */
   public VmReplicationSettings(ReplicationSettings replicationSettings,
                                TemplateSettings templateSettings) {
      this(
            replicationSettings.description,
            replicationSettings.rpo,
            replicationSettings.dataConnectionType,
            replicationSettings.quiesced,
            replicationSettings.retentionPolicy,
            replicationSettings.initialSyncTime,
            replicationSettings.excludedDiskKeys,
            replicationSettings.targetDiskType,
            templateSettings
      );
   }

   /**
    * Leaves this instance unchanged and returns a new one equal to it except for templateSettings.
    * Both instances hold the same excludedDiskKeys list reference.
    */
   public VmReplicationSettings withTemplateSettings(TemplateSettings templateSettings) {
      return new VmReplicationSettings(
            this.description,
            this.rpo,
            this.dataConnectionType,
            this.quiesced,
            this.retentionPolicy,
            this.initialSyncTime,
            this.excludedDiskKeys,
            this.targetDiskType,
            templateSettings
      );
   }

   /**
    * Only description is wrapped in quotes, so an empty description prints as description='' and a
    * null one as description='null'.
    */
   @Override
   public String toString() {
      return "VmReplicationSettings{" +
            "description='" + description + '\'' +
            ", rpo=" + rpo +
            ", dataConnectionType=" + dataConnectionType +
            ", quiesced=" + quiesced +
            ", retentionPolicy=" + retentionPolicy +
            ", initialSyncTime=" + initialSyncTime +
            ", excludedDiskKeys=" + excludedDiskKeys +
            ", targetDiskType=" + targetDiskType +
            ", templateSettings=" + templateSettings +
            '}';
   }

   /**
    * The getClass check means an instance of a subclass never equals a VmReplicationSettings. The
    * cheap primitive comparisons run before the object comparisons.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmReplicationSettings that = (VmReplicationSettings) o;
      return rpo == that.rpo &&
            initialSyncTime == that.initialSyncTime &&
            Objects.equals(description, that.description) &&
            dataConnectionType == that.dataConnectionType &&
            Objects.equals(quiesced, that.quiesced) &&
            Objects.equals(retentionPolicy, that.retentionPolicy) &&
            Objects.equals(excludedDiskKeys, that.excludedDiskKeys) &&
            Objects.equals(targetDiskType, that.targetDiskType) &&
            Objects.equals(templateSettings, that.templateSettings);
   }

   /**
    * Hashes the same nine fields that equals compares, so equal objects give equal hashes.
    * Objects.hash boxes rpo and initialSyncTime.
    */
   @Override
   public int hashCode() {
      return Objects.hash(
            description,
            rpo,
            dataConnectionType,
            quiesced,
            retentionPolicy,
            initialSyncTime,
            excludedDiskKeys,
            targetDiskType,
            templateSettings);
   }
}
