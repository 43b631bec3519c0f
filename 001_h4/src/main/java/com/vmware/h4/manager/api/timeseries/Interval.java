/*
 * Lists the allowed spacings between time-series points, each stored as seconds. fromLong scans
 * the constants to map a seconds count back to one: 3600 gives HOUR, while 60 matches nothing and
 * throws a RuntimeException.
 */
package com.vmware.h4.manager.api.timeseries;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "The interval between data points in a time series.")
public enum Interval {
   FIVE_MINUTES(5 * 60),
   HOUR(60 * 60),
   DAY(24 * 60 * 60);

   Interval(long seconds) {
      this.seconds = seconds;
   }

   public long toLong() {
      return seconds;
   }

   public static Interval fromLong(long intervalSec) {
      for (Interval interval : values()) {
         if (interval.toLong() == intervalSec)
            return interval;
      }
      throw new RuntimeException("Invalid interval: " + intervalSec);
   }

   private long seconds;
}
