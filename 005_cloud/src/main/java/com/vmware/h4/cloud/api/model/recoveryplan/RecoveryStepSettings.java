/*
 * Immutable request body holding a recovery step's settings: its name, an optional delay and
 * prompt, and the ids of the VM and vApp replications it covers. Jackson builds it through the
 * annotated constructor, and Bean Validation checks only the name.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Since("4.3")
public class RecoveryStepSettings {
    /**
     * Required and 1 to 255 characters long.
     */
    @NotNull
    @Size(min = 1, max = 255)
    public final String name;

    /**
     * Boxed, so omitting it leaves null, which equals and hashCode treat as a value of its own.
     */
    public final Long delay;

    /**
     * No size limit or null check applies to the prompt.
     */
    public final String prompt;

    /**
     * Replication ids as plain strings, the same form as replicationId in
     * RecoveryStepInfo.ReplicatedResource; list order matters to equals.
     */
    public final List<String> vmReplicationIds;

    public final List<String> vappReplicationIds;

    @JsonCreator
    public RecoveryStepSettings(@JsonProperty("name") final String name,
            @JsonProperty("delay") final Long delay,
            @JsonProperty("prompt") final String prompt,
            @JsonProperty("vmReplicationIds") final List<String> vmReplicationIds,
            @JsonProperty("vappReplicationIds") final List<String> vappReplicationIds) {
        this.name = name;
        this.delay = delay;
        this.prompt = prompt;
        this.vmReplicationIds = vmReplicationIds;
        this.vappReplicationIds = vappReplicationIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RecoveryStepSettings that = (RecoveryStepSettings) o;
        // Every field, the lists included, is compared null-safely through Objects.equals, so two
        // settings with null lists are equal.
        return Objects.equals(delay, that.delay) &&
                Objects.equals(name, that.name) &&
                Objects.equals(prompt, that.prompt) &&
                Objects.equals(vmReplicationIds, that.vmReplicationIds) &&
                Objects.equals(vappReplicationIds, that.vappReplicationIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, delay, prompt, vmReplicationIds, vappReplicationIds);
    }

    @Override
    public String toString() {
        return "RecoveryStepSettings{" +
                "name='" + name + '\'' +
                ", delay=" + delay +
                ", prompt='" + prompt + '\'' +
                ", vmReplicationIds=" + vmReplicationIds +
                ", vappReplicationIds=" + vappReplicationIds +
                '}';
    }
}
