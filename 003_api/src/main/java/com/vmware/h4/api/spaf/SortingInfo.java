/*
 * A sort directive made of a field name and an ASC or DESC direction, with final fields. It is
 * read from JSON through the annotated constructor and compared on both fields.
 */
package com.vmware.h4.api.spaf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One sort directive: the field to sort by and the direction.
 */
public class SortingInfo {

    public enum Direction {
        ASC, DESC
    }

    public final String field;
    public final Direction direction;

    @JsonCreator
    public SortingInfo(@JsonProperty("field") String field, @JsonProperty("direction") Direction direction) {
        this.field = field;
        this.direction = direction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortingInfo that = (SortingInfo) o;
        // Enum constants are singletons, so == compares the directions, and two null directions
        // are equal.
        return Objects.equals(field, that.field) && direction == that.direction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, direction);
    }

    @Override
    public String toString() {
        // Only DESC adds a trailing dash. For example, field name with DESC gives "name-", while
        // ASC or a null direction gives "name".
        return field + (direction == Direction.DESC ? "-" : "");
    }
}
