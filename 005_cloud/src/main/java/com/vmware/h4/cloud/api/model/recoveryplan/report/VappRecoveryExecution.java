/*
 * Records, for one vApp replication, its owner, the source vApp name and site, and the recovery
 * results of its VM replications. It is a plain immutable value: the Jackson constructor only
 * assigns the five fields, and equals, hashCode and toString all use those same five. Lists of
 * these objects sit in CloudRecoveryPlanExecutionStep, so their equality feeds into step and
 * report equality.
 */
package com.vmware.h4.cloud.api.model.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryExecution;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Set;

@Since("4.4")
@ApiModel(description = "Represents information related to the execution of a recovery plan for a vApp.")
public class VappRecoveryExecution {

    /**
     * Identifies the vApp replication whose VM replications were recovered; the example shows the
     * string form the API exposes.
     */
    @ApiModelProperty(value = "ID of the vApp replication, part of which is/are the VM replication(s) that recovery operation was run for.",
            example = "C4VAPP-9ad34b0a-f134-45ea-acf9-98aa8e969271")
    public final String vappReplicationId;

    @ApiModelProperty(value = "The owner of the vApp replication",
            example = "root")
    public final String owner;

    @ApiModelProperty(value = "The name of the source vApp.",
            example = "myvapp")
    public final String vappName;

    @ApiModelProperty(value = "Source site of the replication.",
            example = "site1")
    public final String sourceSite;

    /**
     * A set rather than a list, so equality ignores order, and duplicates collapse according to
     * RecoveryExecution's own equals and hashCode.
     */
    @ApiModelProperty("Information about execution of recovery operation for VM replications, part of the vApp replication.")
    public final Set<RecoveryExecution> vmRecoveryExecutions;

    /**
     * Assigns each argument unchanged; null values and the caller's set reference are kept as
     * given.
     */
    @JsonCreator
    public VappRecoveryExecution(@JsonProperty("vappReplicationId") String vappReplicationId,
                                 @JsonProperty("owner") String owner,
                                 @JsonProperty("vappName") String vappName,
                                 @JsonProperty("sourceSite") String sourceSite,
                                 @JsonProperty("vmRecoveryExecutions") Set<RecoveryExecution> vmRecoveryExecutions) {
        this.vappReplicationId = vappReplicationId;
        this.owner = owner;
        this.vappName = vappName;
        this.sourceSite = sourceSite;
        this.vmRecoveryExecutions = vmRecoveryExecutions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares with getClass rather than instanceof, so only objects of exactly this class can
        // be equal.
        if (o == null || getClass() != o.getClass())
            return false;
        VappRecoveryExecution that = (VappRecoveryExecution) o;
        return Objects.equals(vappReplicationId, that.vappReplicationId) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(vappName, that.vappName) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(vmRecoveryExecutions, that.vmRecoveryExecutions);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects hash alike; the set's hash ignores
        // element order.
        return Objects.hash(vappReplicationId, owner, vappName, sourceSite, vmRecoveryExecutions);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and the set is printed through its own
        // toString.
        return "RecoveryExecution{ vappReplicationId='" + vappReplicationId +
                "', owner='" + owner +
                "', vappName='" + vappName +
                "', sourceSite='" + sourceSite +
                "', vmRecoveryExecutions= " + vmRecoveryExecutions +
                "}";
    }
}
