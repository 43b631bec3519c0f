/*
 * Immutable description of one point-in-time replica a VM can be recovered to: its key, sequence
 * number, creation time, transfer totals, quiescing type and pin state. Jackson builds it from
 * JSON through the constructor. ReplicationInstanceDetails extends it with per-disk data and
 * reuses this class's equals and hashCode for the shared fields. The fields are public and final,
 * so an instance does not change after construction.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents an point-in-time instance that can recovered to.")
public class ReplicationInstance {

	@ApiModelProperty(example = "replica-52f3e775-a8fa-13e3-e9be-39264ed2dfe2",
					  value = "PIT instance identifier. Use when failing over the replication.")
	public final String key;

	/**
	 * The numeric fields are primitive longs, so when Jackson is left at its defaults a missing
	 * property becomes 0 rather than null, and a real 0 cannot be told apart from an absent value.
	 */
	@ApiModelProperty(example = "11", value = "Counter, representing the sequential number of the current instance.")
	public final long sequenceNumber;

	@ApiModelProperty(example = "1469701818743",
					  value = "Timestamp of the time when this instance is created. " +
							  "Measured in milliseconds, between the current time and midnight, January 1, 1970 UTC.")
	public final long timestamp;

	/**
	 * Together with transferSeconds this gives a throughput: with the example values, 512000 bytes
	 * over 4 seconds is 128000 bytes per second.
	 */
	@ApiModelProperty(value = "Total bytes in this instance that are transferred during the delta and any preceding full synchronization.",
					  example = "512000")
	public final long transferBytes;

	@ApiModelProperty(example = "4",
					  value = "Total time in seconds it took to transfer the current instance including any preceding full synchronization.")
	public final long transferSeconds;

	@ApiModelProperty(example = "fileSystemQuiesced",
					  value = "Type of quiescing.")
	public final QuiescedType quiescedType;

	/**
	 * Indicates whether the instance is marked as pinned.
	 */
	@ApiModelProperty(example = "true",
					  value = "Whether the instance is pinned.")
	@Since(value = "4")
	public final Boolean isPinned;

	/**
	 * Unlike the numeric fields, isPinned is a boxed Boolean, so it stays null when absent, and
	 * equals and hashCode keep that null distinct from false.
	 */
	@JsonCreator
	public ReplicationInstance(@JsonProperty("key") String key,
								@JsonProperty("sequenceNumber") long sequenceNumber,
								@JsonProperty("timestamp") long timestamp,
								@JsonProperty("transferBytes") long transferBytes,
								@JsonProperty("transferSeconds") long transferSeconds,
								@JsonProperty("quiescedType") QuiescedType quiescedType,
								@JsonProperty("isPinned") Boolean isPinned) {
		this.key = key;
		this.sequenceNumber = sequenceNumber;
		this.timestamp = timestamp;
		this.transferBytes = transferBytes;
		this.transferSeconds = transferSeconds;
		this.quiescedType = quiescedType;
		this.isPinned = isPinned;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ReplicationInstance{");
		sb.append("key='").append(key).append('\'');
		sb.append(", sequenceNumber=").append(sequenceNumber);
		sb.append(", timestamp=").append(timestamp);
		sb.append(", transferBytes=").append(transferBytes);
		sb.append(", transferSeconds=").append(transferSeconds);
		sb.append(", quiescedType=").append(quiescedType);
		sb.append(", isPinned=").append(isPinned);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Jackson reads and writes these constants by their names by default, so renaming one changes
	 * the JSON values that are accepted.
	 */
	@ApiModel(description = "Represents the type of quiescing to be used.")
	public enum QuiescedType {
		none,
		applicationQuiesced,
		fileSystemQuiesced
	}

	/**
	 * Primitive fields are compared with ==, the enum by identity, and the nullable key and
	 * isPinned through Objects.equals, so two instances with null in the same places are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ReplicationInstance that = (ReplicationInstance) o;
		return sequenceNumber == that.sequenceNumber &&
				timestamp == that.timestamp &&
				transferBytes == that.transferBytes &&
				transferSeconds == that.transferSeconds &&
				Objects.equals(key, that.key) &&
				quiescedType == that.quiescedType &&
				Objects.equals(isPinned, that.isPinned);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, sequenceNumber, timestamp, transferBytes, transferSeconds, quiescedType, isPinned);
	}
}
