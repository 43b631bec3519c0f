/*
 * Immutable value object tying an ApiError to the replication and to the resource, by id and name,
 * that failed validation. Jackson creates it through the annotated constructor. equals and
 * hashCode cover all four fields, so equal errors collapse in hash-based sets.
 */
package com.vmware.h4.replicator.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import java.util.Objects;

public class ValidationError {
   public final String replicationId;
   public final String resourceId;
   public final String resourceName;
   public final ApiError error;

   /**
    * Every field is optional at construction; any of them may be null if absent from the JSON.
    */
   @JsonCreator
   public ValidationError(@JsonProperty("replicationId") String replicationId,
                          @JsonProperty("resourceId") String resourceId,
                          @JsonProperty("resourceName") String resourceName,
                          @JsonProperty("error") ApiError error) {
      this.replicationId = replicationId;
      this.resourceId = resourceId;
      this.resourceName = resourceName;
      this.error = error;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Requires the exact same runtime class, so subclasses never compare equal to this type.
      if (o == null || getClass() != o.getClass()) return false;
      ValidationError that = (ValidationError) o;
      return Objects.equals(replicationId, that.replicationId) &&
         Objects.equals(resourceId, that.resourceId) &&
         Objects.equals(resourceName, that.resourceName) &&
         Objects.equals(error, that.error);
   }

   @Override
   public int hashCode() {
      // Uses the same four fields as equals, so equal errors also share a hash code.
      return Objects.hash(replicationId, resourceId, resourceName, error);
   }

   @Override
   public String toString() {
      return "ValidationError{" +
         "replicationId='" + replicationId + '\'' +
         ", resourceId='" + resourceId + '\'' +
         ", resourceName='" + resourceName + '\'' +
         ", error=" + error +
         '}';
   }
}
