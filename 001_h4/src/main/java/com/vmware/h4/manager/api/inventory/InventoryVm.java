/*
 * Immutable JSON key naming a VM by site, vcId and vmId. All three fields take part in equality,
 * hashing and toString, so instances are consistent as map or set keys.
 */
package com.vmware.h4.manager.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Identifies a VM in the vCenter Server inventory of a site.")
public class InventoryVm {

    /**
     * NotNull on each field is enforced only when the object is validated; the constructor stores
     * nulls as given.
     */
    @ApiModelProperty(value = "The site of the VM.", example = "site1", required = true)
    @NotNull
    public final String site;

    /**
     * Kept as a String; the value is not parsed as a UUID here.
     */
    @ApiModelProperty(value = "The vCenter Server instance UUID.", example = "e37d5ba8-e7bd-4b4f-9a3c-4e5e6d1a2c7b",
                      required = true)
    @NotNull
    public final String vcId;

    @ApiModelProperty(value = "The managed object ID of the VM.", example = "vm-42", required = true)
    @NotNull
    public final String vmId;

    @JsonCreator
    public InventoryVm(@JsonProperty("site") String site, @JsonProperty("vcId") String vcId,
                       @JsonProperty("vmId") String vmId) {
        this.site = site;
        this.vcId = vcId;
        this.vmId = vmId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InventoryVm that = (InventoryVm) o;
        // VMs with the same vmId but a different vcId or site are different keys.
        return Objects.equals(site, that.site) && Objects.equals(vcId, that.vcId) && Objects.equals(vmId, that.vmId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(site, vcId, vmId);
    }

    @Override
    public String toString() {
        return "InventoryVm{site='" + site + "', vcId='" + vcId + "', vmId='" + vmId + "'}";
    }
}
