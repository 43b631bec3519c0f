/*
 * Immutable response body for one time series: a label for the measured object, the sampling
 * interval, the effective start and end in milliseconds, and the list of DataPoint samples.
 * Jackson creates it through the annotated constructor. The with methods derive variants without
 * changing the original, and equality and hashing cover all five fields.
 */
package com.vmware.h4.manager.api.timeseries;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

/**
 * Historic VM replication traffic data.
 */
@ApiModel(description = "Historic traffic samples for a VM replication or aggregated by owner.")
public class DataPoints {

   @ApiModelProperty(
         value = "The object for which historic data is collected.",
         example = "C4-09b2917c-bbe9-4693-ae3f-95b43a94b244")
   public final String label;

   @Since(value = "4", required = true)
   @ApiModelProperty(
         value = "The desired interval between the data points. Defaults to HOUR.",
         example = "DAY")
   public final Interval interval;

   @ApiModelProperty(
         value = "Timestamp in msec of the moment from which samples are retrieved. " +
                 "Might differ from the timestamp requested by the user. " +
                 "The default is 24 hours ago.",
         example = "1479249799770")
   public final long start;

   @ApiModelProperty(
         value = "Timestamp in msec of the moment until samples are retrieved. " +
                 "Might differ from the timestamp requested by the user. " +
                 "The default is 'now'.",
         example = "1580897313933")
   public final long end;

   /**
    * The constructor stores the list as given, with no copy and no null check. A caller that later
    * changes the list it passed also changes this object's samples.
    */
   @ApiModelProperty(value = "The data points.")
   public final List<DataPoint> samples;

   @JsonCreator
   public DataPoints(
         @JsonProperty("label") String label,
         @JsonProperty("interval") Interval interval,
         @JsonProperty("start") long start,
         @JsonProperty("end") long end,
         @JsonProperty("samples") List<DataPoint> samples) {
      this.label = label;
      this.interval = interval;
      this.start = start;
      this.end = end;
      this.samples = samples;
   }

   /** Returns a copy of this object with the specified label. */
   public DataPoints withLabel(String label) {
      // The new object shares this one's samples list rather than copying it; withInterval does
      // the same.
      return new DataPoints(label, interval, start, end, samples);
   }

   /** Returns a copy of this object with the specified interval. */
   public DataPoints withInterval(Interval interval) {
      return new DataPoints(label, interval, start, end, samples);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DataPoints that = (DataPoints) o;
      // The primitive timestamps are compared first. Interval is an enum, so reference comparison
      // is enough, and Objects.equals handles a null label or samples list.
      return start == that.start &&
            end == that.end &&
            Objects.equals(label, that.label) &&
            interval == that.interval &&
            Objects.equals(samples, that.samples);
   }

   @Override
   public int hashCode() {
      return Objects.hash(label, interval, start, end, samples);
   }

   @Override
   public String toString() {
      return "DataPoints{" +
            "label='" + label + '\'' +
            ", interval=" + interval +
            ", start=" + start +
            ", end=" + end +
            ", samples=" + samples +
            '}';
   }
}
