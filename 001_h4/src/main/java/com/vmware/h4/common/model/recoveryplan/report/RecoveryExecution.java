/*
 * Holds the report of one replication's recovery run: which replication, VM, owner and source site
 * it covered, the recovery state it ended in, when it started and ended, and the task's outcome,
 * error and warnings. Jackson builds instances through the annotated constructor, and callers read
 * the public final fields directly, while the swagger annotations describe those fields for the
 * API model. Equality, hashing and the text form all use the same ten fields, so two reports match
 * only when every field matches.
 */
package com.vmware.h4.common.model.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.task.rest.model.ResultWarning;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

/**
 * Information related to recovery execution.
 */
@Since("4.4")
@ApiModel(description = "Represents information related to the recovery execution.")
public class RecoveryExecution {

    /**
     * Filled from the JSON key vmReplicationId, not replicationId, as the constructor's annotation
     * sets.
     */
    @ApiModelProperty(value = "ID of the replication that recovery operation was run for.",
            example = "C4VAPP-9ad34b0a-f134-45ea-acf9-98aa8e969271")
    public final String replicationId;

    @ApiModelProperty(value = "The owner of the replication.", example = "root")
    public final String owner;

    @ApiModelProperty(value = "Source site of the replication.", example = "site1")
    public final String sourceSite;

    @ApiModelProperty(value = "The name of the source VM.", example = "myvm")
    public final String vmName;

    /**
     * Free text with no fixed set of values enforced here; unlike result, its annotation lists no
     * possible values.
     */
    @ApiModelProperty("The recovery state at the completion of the execution.")
    public final String recoveryState;

    /**
     * A number of milliseconds since January 1, 1970, 00:00:00 GMT that represents the recovery execution start time.
     */
    @ApiModelProperty(value = "The time when the replication recovery started " +
            "The time is specified as the difference, measured in milliseconds, " +
            "between the current time and midnight, January 1, 1970 UTC.",
            example = "1464261608370")
    public final long execStart;

    /**
     * A number of milliseconds since January 1, 1970, 00:00:00 GMT that represents the recovery execution end time.
     */
    @ApiModelProperty(value = "The time when the replication recovery completed " +
            "The time is specified as the difference, measured in milliseconds, " +
            "between the current time and midnight, January 1, 1970 UTC.",
            example = "1464261618370")
    public final long execEnd;

    /**
     * Result of the replication recovery. This is the state of the run recovery task.
     */
    @ApiModelProperty(value = "The outcome of the replication recovery. This is the state of the run recovery task. " +
            "Possible values are: [\"SUCCEEDED\", \"FAILED\"]",
            example = "SUCCEEDED")
    public final String result;

    /**
     * Error message in case of failure. This is the error of the run recovery task.
     */
    @ApiModelProperty("Error message in case of failure. This is the error of the run recovery task.")
    public final ApiError error;

    /**
     * Warning from the recovery workflow. These are the warnings of the run recovery task.
     */
    @ApiModelProperty("Warning from the recovery workflow. These are the warnings of the run recovery task.")
    public final List<ResultWarning> warnings;

    /**
     * Every argument is stored as given, with no null or range checks, so a missing JSON key
     * leaves a String or object field null and a long field at 0. Nothing requires execStart to
     * come before execEnd; with the swagger examples 1464261608370 and 1464261618370, the run
     * spans 10000 ms, or ten seconds.
     */
    @JsonCreator
    public RecoveryExecution(@JsonProperty("vmReplicationId") String replicationId,
                             @JsonProperty("owner") String owner,
                             @JsonProperty("sourceSite") String sourceSite,
                             @JsonProperty("vmName") String vmName,
                             @JsonProperty("recoveryState") String recoveryState,
                             @JsonProperty("execStart") long execStart,
                             @JsonProperty("execEnd") long execEnd,
                             @JsonProperty("result") String result,
                             @JsonProperty("error") ApiError error,
                             @JsonProperty("warnings") List<ResultWarning> warnings) {
        this.replicationId = replicationId;
        this.owner = owner;
        this.sourceSite = sourceSite;
        this.vmName = vmName;
        this.recoveryState = recoveryState;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.result = result;
        this.error = error;
        // The warnings list is kept by reference, so a caller that later changes the list it
        // passed in also changes this report.
        this.warnings = warnings;
    }


    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * RecoveryExecution, even with identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecoveryExecution that = (RecoveryExecution) o;
        // The two longs are compared with ==, and the rest go through Objects.equals, which treats
        // two nulls as equal, so two reports that both lack an error or warnings can still match.
        return execStart == that.execStart &&
                execEnd == that.execEnd &&
                Objects.equals(replicationId, that.replicationId) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(recoveryState, that.recoveryState) &&
                Objects.equals(result, that.result) &&
                Objects.equals(error, that.error) &&
                Objects.equals(warnings, that.warnings);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal reports always share a hash
        // code; the longs are boxed for Objects.hash.
        return Objects.hash(replicationId, owner, sourceSite, vmName, recoveryState, execStart, execEnd, result, error, warnings);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the others are not, so a null vmName
        // prints as vmName='null' but a null error prints as error=null.
        return "RecoveryExecution{" +
                "replicationId='" + replicationId + '\'' +
                ", owner='" + owner + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", vmName='" + vmName + '\'' +
                ", recoveryState='" + recoveryState + '\'' +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", result='" + result + '\'' +
                ", error=" + error +
                ", warnings=" + warnings +
                '}';
    }
}
