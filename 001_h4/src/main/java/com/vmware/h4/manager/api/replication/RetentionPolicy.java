/*
 * Immutable JSON wrapper around an ordered list of RetentionRule values, compared as a whole list.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

/**
 * The retention rules of a replication, in ascending order of distance. An empty list keeps only the
 * latest instance.
 */
@ApiModel(description = "Represents the policy for retaining point-in-time instances.")
public class RetentionPolicy {

    @ApiModelProperty(value = "Retention rules, in ascending order of distance.")
    public final List<RetentionRule> rules;

    @JsonCreator
    public RetentionPolicy(@JsonProperty("rules") List<RetentionRule> rules) {
        // Unlike the summary request, a null list stays null here, and a given list is stored
        // without copying.
        this.rules = rules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RetentionPolicy that = (RetentionPolicy) o;
        // List equality depends on order: rules (4, 1440) then (2, 60) differ from the reverse
        // order, and a null list equals only another null list.
        return Objects.equals(rules, that.rules);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rules);
    }

    @Override
    public String toString() {
        return "RetentionPolicy{rules=" + rules + '}';
    }
}
