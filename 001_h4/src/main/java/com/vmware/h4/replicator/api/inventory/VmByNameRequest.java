/*
 * Request body naming the VM to look up, bound by Jackson from the vmName property through the
 * annotated constructor. @NotNull lets a bean validator reject a request without a name; the
 * constructor stores whatever it gets, null included.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Looks up a VM by its name.")
public class VmByNameRequest {

    @ApiModelProperty(value = "The name of the VM.", example = "VM-001", required = true)
    @NotNull
    public final String vmName;

    @JsonCreator
    public VmByNameRequest(@JsonProperty("vmName") String vmName) {
        this.vmName = vmName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Names compare with String.equals, so the match is case-sensitive.
        return Objects.equals(vmName, ((VmByNameRequest) o).vmName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vmName);
    }

    @Override
    public String toString() {
        return "VmByNameRequest{vmName='" + vmName + "'}";
    }
}
