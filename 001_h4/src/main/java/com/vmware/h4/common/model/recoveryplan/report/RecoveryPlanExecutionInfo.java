/*
 * Summarizes one run of a recovery plan: an ID, the ID of the plan, start and end times, the
 * operation performed, its result and the version of the report. Jackson creates it through the
 * annotated constructor, and callers read the public final fields directly. The swagger texts are
 * ${...} keys rather than literal descriptions, so their wording is supplied elsewhere. Equality
 * and hashing cover all seven fields.
 */
package com.vmware.h4.common.model.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Since("4.4")
@ApiModel(description = "Information for the execution of a recovery plan.")
public class RecoveryPlanExecutionInfo {

    /**
     * A UUID, so Jackson reads it from a JSON string in standard UUID form, and text that is not a
     * valid UUID fails construction.
     */
    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.id.description}",
            example = "${recoveryPlanExecutionInfo.id.example}")
    public final UUID id;

    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.recoveryPlanId.description}",
            example = "${recoveryPlanExecutionInfo.recoveryPlanId.example}")
    public final UUID recoveryPlanId;

    /**
     * A number of milliseconds since January 1, 1970, 00:00:00 GMT that represents the recovery plan execution start time.
     */
    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.execStart.description}",
            example = "${recoveryPlanExecutionInfo.execStart.example}")
    public final long execStart;

    /**
     * A number of milliseconds since January 1, 1970, 00:00:00 GMT that represents the recovery plan execution end time.
     */
    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.execEnd.description}",
            example = "${recoveryPlanExecutionInfo.execEnd.example}")
    public final long execEnd;

    /**
     * Recovery plan operation name.
     */
    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.operation.description}",
            example = "${recoveryPlanExecutionInfo.operation.example}")
    public final String operation;

    /**
     * Result of the recovery plan execution.
     */
    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.result.description}",
            example = "${recoveryPlanExecutionInfo.result.example}")
    public final String result;

    /**
     * Version of the execution report.
     */
    @ApiModelProperty(value = "${recoveryPlanExecutionInfo.reportVersion.description}",
            example = "${recoveryPlanExecutionInfo.reportVersion.example}")
    public final String reportVersion;

    /**
     * Arguments are stored unchecked: absent JSON keys leave the UUIDs and Strings null and the
     * times at 0, and nothing requires execEnd to be at least execStart.
     */
    @JsonCreator
    public RecoveryPlanExecutionInfo(@JsonProperty("id") UUID id,
                                     @JsonProperty("recoveryPlanId") UUID recoveryPlanId,
                                     @JsonProperty("execStart") long execStart,
                                     @JsonProperty("execEnd") long execEnd,
                                     @JsonProperty("operation") String operation,
                                     @JsonProperty("result") String result,
                                     @JsonProperty("reportVersion") String reportVersion) {
        this.id = id;
        this.recoveryPlanId = recoveryPlanId;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.operation = operation;
        this.result = result;
        this.reportVersion = reportVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecoveryPlanExecutionInfo that = (RecoveryPlanExecutionInfo) o;
        // Compares the same field set as hashCode, listed in a different order; the order only
        // changes which comparison fails first, not the outcome.
        return execStart == that.execStart &&
                execEnd == that.execEnd &&
                Objects.equals(id, that.id) &&
                Objects.equals(operation, that.operation) &&
                Objects.equals(recoveryPlanId, that.recoveryPlanId) &&
                Objects.equals(result, that.result) &&
                Objects.equals(reportVersion, that.reportVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects always share a hash
        // code.
        return Objects.hash(id, recoveryPlanId, execStart, execEnd, operation, result, reportVersion);
    }

    @Override
    public String toString() {
        // Quoting is uneven: recoveryPlanId, execStart and execEnd are wrapped in single quotes,
        // while id, operation, result and reportVersion are not. So an execStart of 1000 prints as
        // execStart='1000', but a result of FAILED prints as result=FAILED.
        return "RecoveryPlanExecutionInfo{" +
                "id=" + id +
                ", recoveryPlanId='" + recoveryPlanId + '\'' +
                ", execStart='" + execStart + '\'' +
                ", execEnd='" + execEnd + '\'' +
                ", operation=" + operation +
                ", result=" + result +
                ", reportVersion=" + reportVersion +
                '}';
    }
}
