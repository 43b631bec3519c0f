/*
 * Carries the single input of a request to move one side of a replication to another replicator:
 * the target replicator's UUID, bound from the JSON property newReplicatorId through the annotated
 * constructor. The @NotNull constraint flags a missing id only when bean validation runs on the
 * object; the constructor itself accepts null.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Moves one side of a replication to another replicator.")
public class SwitchReplicatorSettings {

    @ApiModelProperty(value = "ID of the replicator to move to.", example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba",
                      required = true)
    @NotNull
    public final UUID newReplicatorId;

    @JsonCreator
    public SwitchReplicatorSettings(@JsonProperty("newReplicatorId") UUID newReplicatorId) {
        this.newReplicatorId = newReplicatorId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two settings are equal when both ids are equal or both are null, since Objects.equals
        // covers the null case.
        return Objects.equals(newReplicatorId, ((SwitchReplicatorSettings) o).newReplicatorId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(newReplicatorId);
    }

    @Override
    public String toString() {
        return "SwitchReplicatorSettings{newReplicatorId=" + newReplicatorId + '}';
    }
}
