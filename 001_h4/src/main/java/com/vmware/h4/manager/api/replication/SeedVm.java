/*
 * Immutable JSON identifier of a VM by vcId and moId, used as the optional seedVm of
 * StartReplicationSettings and compared on both ids.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Identifies a VM whose disks are used as seeds of a replication.")
public class SeedVm {

    /**
     * These NotNull checks run when a StartReplicationSettings is validated, because its seedVm
     * field carries Valid and so cascades into this object.
     */
    @ApiModelProperty(value = "The vCenter Server instance UUID.", example = "e37d5ba8-e7bd-4b4f-9a3c-4e5e6d1a2c7b",
                      required = true)
    @NotNull
    public final String vcId;

    @ApiModelProperty(value = "The managed object ID of the VM.", example = "vm-42", required = true)
    @NotNull
    public final String moId;

    /**
     * Stores nulls as given; only validation rejects them.
     */
    @JsonCreator
    public SeedVm(@JsonProperty("vcId") String vcId, @JsonProperty("moId") String moId) {
        this.vcId = vcId;
        this.moId = moId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SeedVm seedVm = (SeedVm) o;
        // Both ids must match; the same moId under another vcId is a different VM.
        return Objects.equals(vcId, seedVm.vcId) && Objects.equals(moId, seedVm.moId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vcId, moId);
    }

    @Override
    public String toString() {
        return "SeedVm{vcId='" + vcId + "', moId='" + moId + "'}";
    }
}
