/*
 * Immutable pair of a logger name and its level, built by Jackson from the JSON properties
 * "logger" and "level" through the annotated constructor. Equality, hashing and the string form
 * all use both fields. Either field may be null, since Objects.equals and Objects.hash both accept
 * null values.
 */
package com.vmware.h4.common.diagnostics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class LoggerInfo {
    public final String logger;
    public final String level;

    @JsonCreator
    public LoggerInfo(@JsonProperty("logger") String logger, @JsonProperty("level") String level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LoggerInfo that = (LoggerInfo) o;
        return Objects.equals(logger, that.logger) &&
            Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(logger, level);
    }

    @Override
    public String toString() {
        return "LoggerInfo{" +
                "logger='" + logger + '\'' +
                ", level='" + level + '\'' +
                '}';
    }
}
