/*
 * Immutable holder of six named sets of strings, one per replication state category, built from
 * JSON through the @JsonCreator constructor. The sets are stored by reference and may be null;
 * nothing here keeps them disjoint or makes them unmodifiable. equals and hashCode compare the
 * sets by content, so element order does not matter.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class ReplicationsStateSummary {
	public final Set <String> finished;
	public final Set <String> failedBack;
	public final Set <String> healthy;
	public final Set <String> rpoViolations;
	public final Set <String> warnings;
	public final Set <String> errors;

	@JsonCreator
	public ReplicationsStateSummary
	(
		@JsonProperty("finished") final Set<String> finished,
		@JsonProperty("failedBack") final Set<String> failedBack,
		@JsonProperty("healthy") final Set<String> healthy,
		@JsonProperty("rpoViolations") final Set<String> rpoViolations,
		@JsonProperty("warnings") final Set<String> warnings,
		@JsonProperty("errors") final Set<String> errors
	)
	{
		// No null checks: a category missing from the JSON stays null rather than becoming empty.
		this.finished = finished;
		this.failedBack = failedBack;
		this.healthy = healthy;
		this.rpoViolations = rpoViolations;
		this.warnings = warnings;
		this.errors = errors;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		// Objects.equals treats two null sets as equal, while a null set and an empty set are not
		// equal.
		final ReplicationsStateSummary that = (ReplicationsStateSummary) o;
		return
			Objects.equals(finished, that.finished) &&
			Objects.equals(failedBack, that.failedBack) &&
			Objects.equals(healthy, that.healthy) &&
			Objects.equals(rpoViolations, that.rpoViolations) &&
			Objects.equals(warnings, that.warnings) &&
			Objects.equals(errors, that.errors);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same six sets that equals compares, so content-equal summaries hash alike.
		return Objects.hash(finished, failedBack, healthy, rpoViolations, warnings, errors);
	}

	@Override
	public String toString()
	{
		return
		(
				"ReplicationsStateSummary [" +
				"finished=" + finished +
				", failedBack=" + failedBack + 
				", healthy=" + healthy +
				", rpoViolations=" + rpoViolations +
				", warnings=" + warnings +
				", errors=" + errors + "]"
		);
	}
}
