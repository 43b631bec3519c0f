/*
 * Extends CloudReplicationSettings with an isReversed flag for peer replication. Jackson builds
 * instances through the annotated creator, and the second constructor adds the flag to existing
 * base settings. equals, hashCode and toString each take the base class result and add the flag to
 * it.
 */
package com.vmware.h4.cloud.peer.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.TargetDiskType;

import java.util.Objects;

public class PeerCloudReplicationSettings extends CloudReplicationSettings {
	/**
	 * Held only in this subclass and passed to no base constructor, so every constructor must set
	 * it explicitly.
	 */
	public final boolean isReversed;

	@JsonCreator
	public PeerCloudReplicationSettings(
		@JsonProperty("source") final ReplicationSource source,
		@JsonProperty("destination") final ReplicationDestination destination, @JsonProperty("description") final String description,
		@JsonProperty("rpo") final int rpo, @JsonProperty("dataConnectionType") final LwdConnectionType dataConnectionType,
		@JsonProperty("quiesced") final Boolean quiesced, @JsonProperty("retentionPolicy") final RetentionPolicy retentionPolicy,
		@JsonProperty("targetDiskType") final TargetDiskType targetDiskType, @JsonProperty("initialSyncTime") final Long initialSyncTime,
		@JsonProperty("isReversed") final boolean isReversed, @JsonProperty("isMigration") final boolean isMigration,
		@JsonProperty("slaProfileId") final String slaProfileId,
		@JsonProperty("templateSettings") final TemplateSettings templateSettings) {

		super(source, destination, description, rpo, dataConnectionType, quiesced, retentionPolicy,
			targetDiskType, initialSyncTime, isMigration, slaProfileId, templateSettings);
		this.isReversed = isReversed;
	}

	/**
	 * Passes each base field reference from the given settings unchanged, so only the flag differs
	 * from the input.
	 */
	public PeerCloudReplicationSettings(final CloudReplicationSettings settings, final boolean isReversed) {
		super(settings.source, settings.destination, settings.description, settings.rpo, settings.dataConnectionType,
			settings.quiesced, settings.retentionPolicy,
			settings.targetDiskType, settings.initialSyncTime, settings.isMigration,
			settings.slaProfileId, settings.templateSettings);
		this.isReversed = isReversed;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// The getClass comparison means a plain CloudReplicationSettings never equals an instance
		// of this class, even with identical base fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		final PeerCloudReplicationSettings that = (PeerCloudReplicationSettings) o;
		// Example: two instances with equal base fields, one reversed and one not, compare unequal
		// here.
		return isReversed == that.isReversed;
	}

	@Override
	public int hashCode() {
		// Combining the base hash with the flag keeps hashCode consistent with equals, which
		// compares both.
		return Objects.hash(super.hashCode(), isReversed);
	}

	@Override
	public String toString() {
		return "PeerCloudReplicationSettings{" +
			"isReversed=" + isReversed +
			"} " + super.toString();
	}
}
