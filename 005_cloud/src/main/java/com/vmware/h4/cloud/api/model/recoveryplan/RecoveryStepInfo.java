/*
 * Immutable response model describing one step of a recovery plan, linked to its plan by
 * recoveryPlanId and ordered by sequence. Each step lists the VM and vApp replications it recovers
 * as nested ReplicatedResource pairs of replication id and resource name. Jackson builds the step
 * and its nested entries through annotated constructors. equals and hashCode on the step compare
 * the replication lists element by element through the nested class's equals.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Since("4.3")
public class RecoveryStepInfo {
    public final UUID id;
    public final UUID recoveryPlanId;
    /**
     * Position of the step within its plan; primitive, so an absent property reads as 0.
     */
    public final int sequence;
    public final String name;
    /**
     * Primitive long, unlike the boxed delay in the step settings, so it is never null here.
     */
    public final long delay;
    public final String prompt;
    /**
     * Reuses the plan state enum, so a step is in one of the same four states as a plan.
     */
    public final RecoveryPlanState state;
    public final boolean isRecovered;
    /**
     * The constructor stores the list reference as passed, so the final field fixes the reference
     * but not the list's contents.
     */
    public final List<ReplicatedResource> vmReplications;
    public final List<ReplicatedResource> vappReplications;

    @JsonCreator
    public RecoveryStepInfo(@JsonProperty("id") final UUID id,
            @JsonProperty("recoveryPlanId") final UUID recoveryPlanId,
            @JsonProperty("sequence") final int sequence,
            @JsonProperty("name") final String name,
            @JsonProperty("delay") final long delay,
            @JsonProperty("prompt") final String prompt,
            @JsonProperty("state") final RecoveryPlanState state,
            @JsonProperty("isRecovered") final boolean isRecovered,
            @JsonProperty("vmReplications") final List<ReplicatedResource> vmReplications,
            @JsonProperty("vappReplications") final List<ReplicatedResource> vappReplications) {
        this.id = id;
        this.recoveryPlanId = recoveryPlanId;
        this.sequence = sequence;
        this.name = name;
        this.delay = delay;
        this.prompt = prompt;
        this.state = state;
        this.isRecovered = isRecovered;
        this.vmReplications = vmReplications;
        this.vappReplications = vappReplications;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RecoveryStepInfo that = (RecoveryStepInfo) o;
        // Primitives are compared first, then object fields; the lists go through List.equals,
        // which needs the same elements in the same order, so two steps listing the same
        // replications in a different order are not equal.
        return sequence == that.sequence &&
                delay == that.delay &&
                isRecovered == that.isRecovered &&
                Objects.equals(id, that.id) &&
                Objects.equals(recoveryPlanId, that.recoveryPlanId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(prompt, that.prompt) &&
                state == that.state &&
                Objects.equals(vmReplications, that.vmReplications) &&
                Objects.equals(vappReplications, that.vappReplications);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, recoveryPlanId, sequence, name, delay, prompt, state, isRecovered, vmReplications, vappReplications);
    }

    @Override
    public String toString() {
        return "RecoveryStepInfo{" +
                "id=" + id +
                ", recoveryPlanId=" + recoveryPlanId +
                ", sequence=" + sequence +
                ", name='" + name + '\'' +
                ", delay=" + delay +
                ", prompt='" + prompt + '\'' +
                ", state=" + state +
                ", isRecovered=" + isRecovered +
                ", vmReplications=" + vmReplications +
                ", vappReplications=" + vappReplications +
                '}';
    }

    /**
     * Pairs a replication id with the name of the replicated resource; both are plain strings with
     * no validation here.
     */
    public static class ReplicatedResource {
        public final String replicationId;
        public final String resourceName;

        @JsonCreator
        public ReplicatedResource(@JsonProperty("replicationId") final String replicationId,
                @JsonProperty("resourceName") final String resourceName) {
            this.replicationId = replicationId;
            this.resourceName = resourceName;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final ReplicatedResource that = (ReplicatedResource) o;
            // Both fields are compared null-safely, so two entries with null ids and equal names
            // are equal.
            return Objects.equals(replicationId, that.replicationId) &&
                    Objects.equals(resourceName, that.resourceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(replicationId, resourceName);
        }

        @Override
        public String toString() {
            return "ReplicatedResource{" +
                    "replicationId='" + replicationId + '\'' +
                    ", resourceName='" + resourceName + '\'' +
                    '}';
        }
    }
}
