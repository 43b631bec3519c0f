/*
 * Generic wrapper whose single public field, value, is both the JSON property and the presence
 * flag: null means empty. Jackson builds it through the annotated constructor, and get,
 * toOptional, equals and hashCode all read that one field.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

/**
 * An optional value that travels as JSON: {"value": ...}, the value null or absent when empty.
 * Unlike java.util.Optional it can be a field of an API model and a response body.
 */
@ApiModel(description = "Represents an optional value.")
public class ApiOptional<T> {

    /**
     * One shared empty instance; new ApiOptional<>(null) gives an equal but distinct object.
     */
    private static final ApiOptional<?> EMPTY = new ApiOptional<>(null);

    @ApiModelProperty(value = "The value, or null if there is none.")
    public final T value;

    @JsonCreator
    public ApiOptional(@JsonProperty("value") T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> ApiOptional<T> empty() {
        // The unchecked cast cannot fail at run time because EMPTY holds no T.
        return (ApiOptional<T>) EMPTY;
    }

    /**
     * Without JsonIgnore, Jackson would treat isPresent as a getter and write an extra "present"
     * property.
     */
    @JsonIgnore
    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        // An empty wrapper answers get with NoSuchElementException, as java.util.Optional.get
        // does.
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public Optional<T> toOptional() {
        return Optional.ofNullable(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an
        // ApiOptional.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(value, ((ApiOptional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "ApiOptional.empty" : "ApiOptional[" + value + "]";
    }
}
