/*
 * Immutable value holding whether the activity summary is on and a long send time for its report,
 * built by Jackson through the annotated constructor and compared on both fields.
 */
package com.vmware.h4.common.api.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.6")
public class ActivitySummarySettings {

   public final boolean activitySummaryEnabled;
   public final long reportScheduleSendTime;

   /**
    * Both parameters are primitives, so under Jackson's default settings a payload missing either
    * key yields false or 0 rather than null.
    */
   @JsonCreator
   public ActivitySummarySettings(
       @JsonProperty("activitySummaryEnabled") boolean activitySummaryEnabled,
       @JsonProperty("reportScheduleSendTime") long reportScheduleSendTime) {
      this.activitySummaryEnabled = activitySummaryEnabled;
      this.reportScheduleSendTime = reportScheduleSendTime;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null || getClass() != other.getClass()) return false;

      ActivitySummarySettings that = (ActivitySummarySettings) other;

      return activitySummaryEnabled == that.activitySummaryEnabled
          && reportScheduleSendTime == that.reportScheduleSendTime;
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, so equal settings always produce equal
      // hash codes.
      return Objects.hash(activitySummaryEnabled, reportScheduleSendTime);
   }

   @Override
   public String toString() {
      return "ActivitySummarySettings{" +
          "activitySummaryEnabled=" + activitySummaryEnabled +
          ", reportScheduleSendTime=" + reportScheduleSendTime +
          '}';
   }
}
