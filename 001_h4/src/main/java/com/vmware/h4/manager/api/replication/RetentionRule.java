/*
 * Immutable JSON pair of two int settings with value equality; the constructor stores any int
 * without a range check.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * One retention rule: keep numberOfInstances instances, distance minutes apart.
 */
@ApiModel(description = "Represents a rule for retaining point-in-time instances.")
public class RetentionRule {

    /**
     * Primitive, so it is never null; whether a missing JSON field fails or becomes 0 depends on
     * the mapper's settings.
     */
    @ApiModelProperty(value = "Number of instances to retain.", example = "4")
    public final int numberOfInstances;

    /**
     * In minutes: the example 1440 is 24 × 60, one day.
     */
    @ApiModelProperty(value = "Time distance between the retained instances, in minutes.", example = "1440")
    public final int distance;

    @JsonCreator
    public RetentionRule(@JsonProperty("numberOfInstances") int numberOfInstances,
                         @JsonProperty("distance") int distance) {
        this.numberOfInstances = numberOfInstances;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RetentionRule that = (RetentionRule) o;
        // Rule (4, 1440) equals only another (4, 1440); swapping the values gives (1440, 4), a
        // different rule.
        return numberOfInstances == that.numberOfInstances && distance == that.distance;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes both ints, and equal rules hash alike.
        return Objects.hash(numberOfInstances, distance);
    }

    @Override
    public String toString() {
        return "RetentionRule{numberOfInstances=" + numberOfInstances + ", distance=" + distance + '}';
    }
}
