/*
 * JSON body naming a set of datastore ids, whose list must be non-empty when Bean Validation runs;
 * equality, hashing and toString all go by that list.
 */
package com.vmware.h4.common.api.spaf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

public class DatastoreFilter {

   @NotEmpty
   public final List<String> datastoreIds;

   @JsonCreator
   public DatastoreFilter(@JsonProperty("datastoreIds") List<String> datastoreIds) {
      // Stores the caller's list reference as is, so later changes to that list are visible
      // through this filter.
      this.datastoreIds = datastoreIds;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DatastoreFilter that = (DatastoreFilter) o;
      return Objects.equals(datastoreIds, that.datastoreIds);
   }

   @Override
   public int hashCode() {
      return Objects.hash(datastoreIds);
   }

   @Override
   public String toString() {
      return "DatastoreFilter{" +
            "datastoreIds=" + datastoreIds +
            '}';
   }
}
