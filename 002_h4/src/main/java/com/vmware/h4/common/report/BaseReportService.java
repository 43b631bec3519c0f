/*
 * Report interval helpers: missing bounds get defaults, invalid ranges throw
 * InvalidIntervalException, and a past weekly send time rolls forward to its next weekly
 * occurrence.
 */
package com.vmware.h4.common.report;

import com.vmware.h4.manager.api.exceptions.InvalidIntervalException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Optional;

public abstract class BaseReportService {
  public static final long WEEK_IN_MILLIS = 7*24*3600*1000L;
  
  /**
   * A missing start defaults to one calendar month before now, so the span varies with the month's
   * length.
   */
  protected long start(Optional<Long> start) {
    return start
       .orElseGet(() -> {
         Calendar cal = new GregorianCalendar();
         cal.add(Calendar.MONTH, -1);
         return cal.getTime().getTime();
       });
  }
  
  /**
   * Like start, but a missing value defaults to seven days before now.
   */
  protected long startOrAWeekAgo(Optional<Long> start) {
    return start
       .orElseGet(() -> {
         Calendar cal = new GregorianCalendar();
         cal.add(Calendar.DAY_OF_WEEK, -7);
         return cal.getTime().getTime();
       });
  }
  
  protected long end(Optional<Long> end) {
    return end
        .orElse(System.currentTimeMillis());
  }
  
  protected void validateInterval(long start, long end) {
    // Equal start and end pass; a negative start or an end before start throws.
    if(end < start || start < 0) {
      throw new InvalidIntervalException("" + start, "" + end);
    }
  }

  
  
  public static void validateActivitySummaryPeriod(Optional<Long> start, Optional<Long> end) {
    if(start.isPresent()) {
      // Start must lie within the last seven days and not in the future; end is compared only with
      // start, and only when both are given.
      long ONE_WEEK_BACK_IN_MILLIS = System.currentTimeMillis() - 7*24*3600*1000;
      if(start.get() < ONE_WEEK_BACK_IN_MILLIS || start.get() > System.currentTimeMillis())
        throw new InvalidIntervalException("Start couldn't be more than a week back: " + start, "Or in the future.");
    }
    if(end.isPresent() && start.isPresent() && end.get() < start.get()) {
      throw new InvalidIntervalException("End couldn't be before start: " + start, end.get().toString());
    }
  }
  

  /**
   * Calculate real sending week report timestamp.
   * 
   * @param wantedTimeToReceive
   *          the wanted time to receive the report
   * @return real sending time
   */
  public static long calculateReportSendTime(long wantedTimeToReceive) {
    long currentTime = System.currentTimeMillis();
    long resultReportSendTime = wantedTimeToReceive;
    // Example: a wanted time 10 days ago gives diff 10 days and offset 3 days, so the result is
    // now plus 4 days, two whole weeks after wanted; an exact multiple of a week adds a full week,
    // and a wanted time of now or later is returned unchanged.
    if (wantedTimeToReceive - currentTime < 0) {
      long diff = currentTime - wantedTimeToReceive;
      long offset = diff % WEEK_IN_MILLIS;
      long intervalToAdd = WEEK_IN_MILLIS - offset;
      resultReportSendTime = currentTime + intervalToAdd;
    }
    return resultReportSendTime;
  }

}
