/*
 * Immutable value for one time-series sample: a millisecond timestamp and a numeric reading.
 * Jackson builds it through the annotated constructor, and it is compared by value on both fields.
 */
package com.vmware.h4.manager.api.timeseries;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Sample point.
 */
@ApiModel(description = "Historic or real-time data point.")
public class DataPoint {

   @ApiModelProperty(
         value = "Timestamp in msec of the moment when the sample was collected.",
         example = "1563458400000")
   public final long timestamp;

   @ApiModelProperty(
         value = "The value of the sample at that moment.",
         example = "52236")
   public final double bytes;

   @JsonCreator
   public DataPoint(
         @JsonProperty("timestamp") long timestamp,
         @JsonProperty("bytes") double bytes) {
      this.timestamp = timestamp;
      this.bytes = bytes;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DataPoint sample = (DataPoint) o;
      // Double.compare treats NaN as equal to NaN and keeps 0.0 and -0.0 apart, which matches the
      // boxed Double hashing used in hashCode.
      return timestamp == sample.timestamp &&
             Double.compare(sample.bytes, bytes) == 0;
   }

   @Override
   public int hashCode() {
      return Objects.hash(timestamp, bytes);
   }

   @Override
   public String toString() {
      return "TrafficSample{" +
            "timestamp=" + timestamp +
            ", bytes=" + bytes +
            '}';
   }
}
