/*
 * Immutable JSON model of a time span whose start and end are epoch milliseconds, bound by Jackson
 * through the annotated constructor. The constructor checks neither order nor range, so the two
 * ends are stored exactly as given.
 */
package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * A period of time, both ends in milliseconds since the epoch.
 */
@ApiModel(description = "Represents a period of time.")
public class TimePeriod {

    @ApiModelProperty(value = "Start of the period, in milliseconds since the epoch.", example = "1469701818743")
    public final long startTime;

    /**
     * With the example values the period spans 1469702818743 − 1469701818743 = 1000000 ms, about
     * 16.7 minutes.
     */
    @ApiModelProperty(value = "End of the period, in milliseconds since the epoch.", example = "1469702818743")
    public final long endTime;

    @JsonCreator
    public TimePeriod(@JsonProperty("startTime") long startTime, @JsonProperty("endTime") long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimePeriod that = (TimePeriod) o;
        // Two periods are equal only when both ends match to the millisecond.
        return startTime == that.startTime && endTime == that.endTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime);
    }

    @Override
    public String toString() {
        return "TimePeriod{startTime=" + startTime + ", endTime=" + endTime + '}';
    }
}
