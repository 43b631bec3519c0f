/*
 * Immutable JSON body that carries one shadow VM id. Equality, hashing and toString are all based
 * on that id.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Sets the shadow VM of a replication.")
public class ShadowVmUpdate {

    /**
     * NotNull applies only when the body is validated; the constructor accepts null.
     */
    @ApiModelProperty(value = "The managed object ID of the shadow VM.", example = "vm-42", required = true)
    @NotNull
    public final String shadowVmId;

    @JsonCreator
    public ShadowVmUpdate(@JsonProperty("shadowVmId") String shadowVmId) {
        this.shadowVmId = shadowVmId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // After the getClass check a direct cast is enough.
        return Objects.equals(shadowVmId, ((ShadowVmUpdate) o).shadowVmId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return Objects.hashCode(shadowVmId);
    }

    @Override
    public String toString() {
        return "ShadowVmUpdate{shadowVmId='" + shadowVmId + "'}";
    }
}
