/*
 * Defines the common fields of a recovery plan execution report: execution and plan identity, site
 * and operation, start and end times, the result and any error. Being abstract, it can only be
 * instantiated as a subclass, and the single constructor declared here maps each JSON property to
 * the field of the same name. equals, hashCode and toString use all twelve fields. The exact-class
 * check makes reports of different runtime classes unequal.
 */
package com.vmware.h4.common.model.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Base class representing the execution report of a recovery plan.
 */
@Since("4.4")
@ApiModel(description = "Base class representing the execution report of a recovery plan.")
public abstract class BaseRecoveryPlanExecutionReport {

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.executionId.description}",
      example = "${baseRecoveryPlanExecutionReport.executionId.example}"
   )
   public final UUID executionId;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.site.description}",
      example = "${baseRecoveryPlanExecutionReport.site.example}"
   )
   public final String site;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.operation.description}",
      example = "${baseRecoveryPlanExecutionReport.operation.example}"
   )
   public final String operation;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.planId.description}",
      example = "${baseRecoveryPlanExecutionReport.planId.example}"
   )
   public final UUID planId;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.planName.description}",
      example = "${baseRecoveryPlanExecutionReport.planName.example}"
   )
   public final String planName;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.planDescription.description}",
      example = "${baseRecoveryPlanExecutionReport.planDescription.example}"
   )
   public final String planDescription;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.planType.description}",
      example = "${baseRecoveryPlanExecutionReport.planType.example}"
   )
   public final String planType;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.planOwner.description}",
      example = "${baseRecoveryPlanExecutionReport.planOwner.example}"
   )
   public final String planOwner;

   /**
    * execStart and execEnd are plain longs with no ordering check, so nothing here stops execEnd
    * from being smaller than execStart. Missing JSON values read as 0 under Jackson's defaults.
    */
   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.execStart.description}",
      example = "${baseRecoveryPlanExecutionReport.execStart.example}"
   )
   public final long execStart;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.execEnd.description}",
      example = "${baseRecoveryPlanExecutionReport.execEnd.example}"
   )
   public final long execEnd;

   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.result.description}",
      example = "${baseRecoveryPlanExecutionReport.result.example}"
   )
   public final String result;

   /**
    * Compared with Objects.equals, so whether two reports are equal depends on how ApiError
    * defines equals. A null error matches only another null.
    */
   @ApiModelProperty(
      value = "${baseRecoveryPlanExecutionReport.error.description}",
      example = "${baseRecoveryPlanExecutionReport.error.example}"
   )
   public final ApiError error;

   /**
    * Assigns all twelve values unchanged, with no null checks or validation.
    */
   @JsonCreator
   public BaseRecoveryPlanExecutionReport(
      @JsonProperty("executionId") final UUID executionId,
      @JsonProperty("site") final String site,
      @JsonProperty("operation") final String operation,
      @JsonProperty("planId") final UUID planId,
      @JsonProperty("planName") final String planName,
      @JsonProperty("planDescription") final String planDescription,
      @JsonProperty("planType") final String planType,
      @JsonProperty("planOwner") final String planOwner,
      @JsonProperty("execStart") final long execStart,
      @JsonProperty("execEnd") final long execEnd,
      @JsonProperty("result") final String result,
      @JsonProperty("error") final ApiError error
   ) {
      this.executionId = executionId;
      this.site = site;
      this.operation = operation;
      this.planId = planId;
      this.planName = planName;
      this.planDescription = planDescription;
      this.planType = planType;
      this.planOwner = planOwner;
      this.execStart = execStart;
      this.execEnd = execEnd;
      this.result = result;
      this.error = error;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      // getClass() returns the runtime subclass, so two reports of different subclasses are never
      // equal, even with identical fields. Fields a subclass adds are ignored here unless it
      // overrides equals and hashCode.
      if ((o == null) || (this.getClass() != o.getClass())) {
         return false;
      }
      final BaseRecoveryPlanExecutionReport that = (BaseRecoveryPlanExecutionReport) o;
      // The two long timestamps are compared first with ==, then each reference field null-safely.
      return (this.execStart == that.execStart) &&
             (this.execEnd == that.execEnd) &&
             Objects.equals(this.executionId, that.executionId) &&
             Objects.equals(this.site, that.site) &&
             Objects.equals(this.operation, that.operation) &&
             Objects.equals(this.planId, that.planId) &&
             Objects.equals(this.planName, that.planName) &&
             Objects.equals(this.planDescription, that.planDescription) &&
             Objects.equals(this.planType, that.planType) &&
             Objects.equals(this.planOwner, that.planOwner) &&
             Objects.equals(this.result, that.result) &&
             Objects.equals(this.error, that.error);
   }

   @Override
   public int hashCode() {
      // Hashes the same twelve fields equals compares, keeping equal reports on equal hash codes;
      // a field added to one method must be added to the other.
      return Objects.hash(this.executionId, this.site, this.operation, this.planId, this.planName, this.planDescription,
                          this.planType, this.planOwner, this.execStart, this.execEnd, this.result, this.error
      );
   }

   @Override
   public String toString() {
      // String fields are wrapped in single quotes and other values printed bare; error is printed
      // through its own toString inside quotes. A null string field appears as 'null'.
      return "RecoveryPlanExecutionReport{" +
             "executionId=" + this.executionId +
             ", site='" + this.site + '\'' +
             ", operation='" + this.operation + '\'' +
             ", planId=" + this.planId +
             ", planName='" + this.planName + '\'' +
             ", planDescription='" + this.planDescription + '\'' +
             ", planType='" + this.planType + '\'' +
             ", planOwner='" + this.planOwner + '\'' +
             ", execStart=" + this.execStart +
             ", execEnd=" + this.execEnd +
             ", result='" + this.result + '\'' +
             ", error='" + this.error + '\'' +
             '}';
   }
}
