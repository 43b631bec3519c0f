/*
 * Immutable replication configuration, used both as a request body and as part of ReplicationInfo.
 * The @JsonCreator constructor is the one place where defaults are applied: nulls become an empty
 * disk list, ENCRYPTED_COMPRESSED, quiesced true, an empty retention policy, autopin false, THIN,
 * startPaused false, initialSyncTime 0, and isMigration and isReversed false. The Optional-based
 * constructor unwraps its arguments into it. The with* methods feed every current field back into
 * it with one or two replaced, and since those values are already non-null the defaults are not
 * applied again. The @NotNull and @Valid constraints are checked only when a bean validator is
 * run, not by the constructors.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@Api(value = "${replication.settings.example}")
@ApiModel(description = "Settings used for configuring a replication.")
public class ReplicationSettings {

	@ApiModelProperty(value = "vCenter Server instance UUID on the source side.")
	@NotNull
	public final String vcId;

	@ApiModelProperty(value = "Virtual Machine ManagedObject ID in the source vCenter Server.")
	@NotNull
	public final String vmId;

	@ApiModelProperty(value = "User-supplied description of this protection.")
	public final String description;

	/**
	 * Hidden from Swagger but still part of JSON, equals and hashCode, and it has no default, so
	 * it can stay null.
	 */
	@ApiModelProperty(hidden = true)
	public final String externalKey;

	/**
	 * Never null after construction. A non-null list is stored by reference, not copied.
	 */
	@ApiModelProperty(value = "Optional virtual disks' device keys to exclude from replication.")
	public final List<Integer> excludedDiskKeys;

	/**
	 * Primitive, so with Jackson's default configuration a missing JSON value arrives as 0.
	 */
	@ApiModelProperty(value = "Recovery Point Objective.")
	@NotNull
	public final int rpo;

	@ApiModelProperty(value = "Lightweight Delta Protocol traffic configuration. Defaults to 'ENCRYPTED_COMPRESSED'. "
			+ "Only 'ENCRYPTED' and 'ENCRYPTED_COMPRESSED' are currently supported.")
	public final LwdConnectionType dataConnectionType;

	@ApiModelProperty(value = "Whether to use guest quiescing. By default, set to 'true', meaning quiescing is active.")
	public final Boolean quiesced;

	@ApiModelProperty(value = "The location information for the source Replicator.")
	@NotNull
	public final ReplicationLocation sourceLocation;

	@ApiModelProperty(value = "The location information for the destination Replicator.")
	@NotNull
	public final ReplicationLocation destinationLocation;

	@ApiModelProperty(value = "Information for destination placement.")
   @Valid
	public final ReplicationPlacement replicationPlacement;

	@ApiModelProperty(value = "Replication instance retention policy - the number of instances and for how long to store them. "
			+ "The default retention policy is to keep a single (newest) instance.")
	@NotNull
	public final RetentionPolicy retentionPolicy;

	@ApiModelProperty(value = "Must be set to 'false'.")
	public final boolean autopinInstances;

	@ApiModelProperty(value = "Type of virtual disks created on DR site. Defaults to 'THIN'.")
	public final TargetDiskType targetDiskType;

	@ApiModelProperty(hidden = true)
	public final ArchiveSettings archiveSettings;

	@ApiModelProperty(value = "Sets the replication in paused state upon creation. When 'true' the 'initialSyncTime' must be set.")
	public final Boolean startPaused;

	@ApiModelProperty(value = "Replication initial synchronization time. The time is specified as the difference, measured in milliseconds, "
			+ "between the current time and midnight, January 1, 1970 UTC. When set in the past, as 0, or as a negative, then the "
			+ "synchronization starts immediately. When this field is set the 'startPaused' field must be set to 'true'.")
	public final long initialSyncTime;

	@ApiModelProperty(value = "Whether this replication represents a migration.")
	@Since("4.4")
	public final Boolean isMigration;

	@ApiModelProperty(value = "Whether this replication is reversed. Note: Each reverse operation inverts this flag. "
			+ "Therefore, only the odd reversed replication shows 'true'.")
	@Since("4.4")
	public final Boolean isReversed;

	@JsonCreator
	public ReplicationSettings(
			@JsonProperty("vcId") final String vcId,
			@JsonProperty("vmId") final String vmId,
			@JsonProperty("description") final String description,
			@JsonProperty("externalKey") final String externalKey,
			@JsonProperty("excludedDiskKeys") final List<Integer> excludedDiskKeys,
			@JsonProperty("rpo") final int rpo,
			@JsonProperty("dataConnectionType") final LwdConnectionType dataConnectionType,
			@JsonProperty("quiesced") final Boolean quiesced,
			@JsonProperty("sourceLocation") final ReplicationLocation sourceLocation,
			@JsonProperty("destinationLocation") final ReplicationLocation destinationLocation,
			@JsonProperty("replicationPlacement") final ReplicationPlacement replicationPlacement,
			@JsonProperty("retentionPolicy") final RetentionPolicy retentionPolicy,
			@JsonProperty("autopinInstances") final Boolean autopinInstances,
			@JsonProperty("targetDiskType") final TargetDiskType targetDiskType,
			@JsonProperty("archiveSettings") final ArchiveSettings archiveSettings,
			@JsonProperty("startPaused") final Boolean startPaused,
			@JsonProperty("initialSyncTime") final Long initialSyncTime,
			@JsonProperty("isMigration") final Boolean isMigration,
			@JsonProperty("isReversed") final Boolean isReversed) {
		this.vcId = vcId;
		this.vmId = vmId;
		this.description = description;
		this.externalKey = externalKey;
		// A null list is replaced by an immutable empty list, so callers can iterate without a
		// null check but cannot add to the default.
		this.excludedDiskKeys = excludedDiskKeys != null ? excludedDiskKeys : Collections.emptyList();
		this.rpo = rpo;
		this.dataConnectionType = dataConnectionType != null ? dataConnectionType : LwdConnectionType.ENCRYPTED_COMPRESSED;
      // Relies on autoboxing: a null argument becomes Boolean.TRUE.
      this.quiesced = quiesced != null ? quiesced : true;
		this.sourceLocation = sourceLocation;
		this.destinationLocation = destinationLocation;
		this.replicationPlacement = replicationPlacement;
		this.retentionPolicy = retentionPolicy != null ? retentionPolicy : new RetentionPolicy(Collections.emptyList());
		// Unboxes the Boolean argument into the primitive field, so null becomes false.
		this.autopinInstances = autopinInstances != null ? autopinInstances : false;
		this.targetDiskType = targetDiskType != null ? targetDiskType : TargetDiskType.THIN;
		this.archiveSettings = archiveSettings;
		this.startPaused = startPaused != null ? startPaused : false;
		// A null Long becomes 0. A non-null value is unboxed unchanged, negatives included.
		this.initialSyncTime = initialSyncTime != null ? initialSyncTime : 0;
		this.isMigration = isMigration != null ? isMigration : false;
		this.isReversed = isReversed != null ? isReversed : false;
	}

	/**
	 * Each Optional argument must itself be non-null, because orElse is called on it. Several
	 * defaults are passed explicitly (quiesced true, autopin false, startPaused false, 0L, false).
	 * The others pass null and let the JSON constructor choose, so both paths give the same
	 * result: for example, an empty dataConnectionType ends as ENCRYPTED_COMPRESSED either way.
	 */
	public ReplicationSettings(
			final String vcId,
			final String vmId,
			final Optional<String> description,
			final Optional<String> externalKey,
			final Optional<List<Integer>> excludedDiskKeys,
			final int rpo,
			final Optional<LwdConnectionType> dataConnectionType,
			final Optional<Boolean> quiesced,
			final ReplicationLocation sourceLocation,
			final ReplicationLocation destinationLocation,
			final ReplicationPlacement replicationPlacement,
			final Optional<RetentionPolicy> retentionPolicy,
			final Optional<Boolean> autopinInstances,
			final Optional<TargetDiskType> targetDiskType,
			final Optional<ArchiveSettings> archiveSettings,
			final Optional<Boolean> startPaused,
			final Optional<Long> initialSyncTime,
         final Optional<Boolean> isMigration,
         final Optional<Boolean> isReversed) {
		this(vcId, vmId, description.orElse(null), externalKey.orElse(null), excludedDiskKeys.orElse(null),
            rpo, dataConnectionType.orElse(null), quiesced.orElse(true),
				sourceLocation, destinationLocation, replicationPlacement, retentionPolicy.orElse(null),
				autopinInstances.orElse(false), targetDiskType.orElse(null), archiveSettings.orElse(null),
				startPaused.orElse(false), initialSyncTime.orElse(0L),
            isMigration.orElse(false), isReversed.orElse(false));
	}

	/**
	 * Rebuilds both locations, keeping each site and replacing only the replicator id. It needs
	 * sourceLocation and destinationLocation to be non-null.
	 */
	public ReplicationSettings withReplicatorIds(final UUID sourceReplicatorId, final UUID destinationReplicatorId) {
      final ReplicationLocation updatedSrcLocation = new ReplicationLocation(sourceLocation.site, sourceReplicatorId);
      final ReplicationLocation updatedDestLocation = new ReplicationLocation(destinationLocation.site, destinationReplicatorId);
		return new ReplicationSettings(vcId, vmId, description, externalKey, excludedDiskKeys, rpo,
            dataConnectionType, quiesced, updatedSrcLocation, updatedDestLocation,
				replicationPlacement, retentionPolicy, autopinInstances, targetDiskType, archiveSettings,
            startPaused, initialSyncTime, isMigration, isReversed);
	}

	/**
	 * Copy with a new placement. Passing null clears it, since placement has no default.
	 */
	public ReplicationSettings withPlacement(final ReplicationPlacement placement) {
		return new ReplicationSettings(vcId, vmId, description, externalKey, excludedDiskKeys, rpo,
            dataConnectionType, quiesced, sourceLocation, destinationLocation,
				placement, retentionPolicy, autopinInstances, targetDiskType, archiveSettings, startPaused,
            initialSyncTime, isMigration, isReversed);
	}

	/**
	 * Copy with new archive settings. Passing null clears them, because no default exists for this
	 * field.
	 */
	public ReplicationSettings withArchiveSettings(final ArchiveSettings archiveSettings) {
		return new ReplicationSettings(vcId, vmId, description, externalKey, excludedDiskKeys, rpo,
            dataConnectionType, quiesced, sourceLocation, destinationLocation,
         replicationPlacement, retentionPolicy, autopinInstances, targetDiskType, archiveSettings, startPaused,
            initialSyncTime, isMigration, isReversed);
	}

	/**
	 * Changes only initialSyncTime and leaves startPaused untouched. Any pairing between the two
	 * is up to the caller.
	 */
	public ReplicationSettings withInitialSyncTime(final long initialSyncTime) {
		return new ReplicationSettings(vcId, vmId, description, externalKey, excludedDiskKeys, rpo,
            dataConnectionType, quiesced, sourceLocation, destinationLocation,
				replicationPlacement, retentionPolicy, autopinInstances, targetDiskType, archiveSettings, startPaused,
            initialSyncTime, isMigration, isReversed);
	}

	/**
	 * Prints every field, including the hidden externalKey and archiveSettings.
	 */
	@Override
	public String toString() {
		return "ReplicationSettings{" +
				"vcId='" + vcId + '\'' +
				", vmId='" + vmId + '\'' +
				", description='" + description + '\'' +
				", externalKey='" + externalKey + '\'' +
				", excludedDiskKeys=" + excludedDiskKeys +
				", rpo=" + rpo +
				", dataConnectionType=" + dataConnectionType +
            ", quiesced=" + quiesced +
				", sourceLocation=" + sourceLocation +
				", destinationLocation=" + destinationLocation +
				", replicationPlacement=" + replicationPlacement +
				", retentionPolicy=" + retentionPolicy +
				", autopinInstances=" + autopinInstances +
				", targetDiskType=" + targetDiskType +
				", archiveSettings=" + archiveSettings +
				", startPaused=" + startPaused +
				", initialSyncTime=" + initialSyncTime +
				", isMigration=" + isMigration +
				", isReversed=" + isReversed +
				'}';
	}

	/**
	 * Compares all nineteen fields. Because the constructor normalizes nulls, a settings object
	 * built with a null excludedDiskKeys equals one built with an empty list, since an empty
	 * emptyList equals any empty List.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final ReplicationSettings that = (ReplicationSettings) o;
		return rpo == that.rpo &&
				autopinInstances == that.autopinInstances &&
				initialSyncTime == that.initialSyncTime &&
				Objects.equals(vcId, that.vcId) &&
				Objects.equals(vmId, that.vmId) &&
				Objects.equals(description, that.description) &&
				Objects.equals(externalKey, that.externalKey) &&
				Objects.equals(excludedDiskKeys, that.excludedDiskKeys) &&
				dataConnectionType == that.dataConnectionType &&
				Objects.equals(quiesced, that.quiesced) &&
				Objects.equals(sourceLocation, that.sourceLocation) &&
				Objects.equals(destinationLocation, that.destinationLocation) &&
				Objects.equals(replicationPlacement, that.replicationPlacement) &&
				Objects.equals(retentionPolicy, that.retentionPolicy) &&
				targetDiskType == that.targetDiskType &&
				Objects.equals(archiveSettings, that.archiveSettings) &&
				Objects.equals(startPaused, that.startPaused) &&
				Objects.equals(isMigration, that.isMigration) &&
				Objects.equals(isReversed, that.isReversed);
	}

	/**
	 * Hashes the same nineteen fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(vcId, vmId, description, externalKey, excludedDiskKeys, rpo, dataConnectionType,
            quiesced, sourceLocation, destinationLocation, replicationPlacement, retentionPolicy, autopinInstances,
            targetDiskType, archiveSettings, startPaused, initialSyncTime, isMigration, isReversed);
	}
}
