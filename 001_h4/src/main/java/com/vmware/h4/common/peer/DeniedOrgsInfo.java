/*
 * Carries a list of organization names as a JSON payload, built by Jackson through the annotated
 * constructor, with equality, hashing and text form all based on that one list.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.7")
public class DeniedOrgsInfo {
   public final List<String> orgs;

   @JsonCreator
   public DeniedOrgsInfo(@JsonProperty("orgs") List<String> orgs) {
      this.orgs = orgs;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      DeniedOrgsInfo that = (DeniedOrgsInfo) o;
      // List equality is order-sensitive, so the same names in another order make two instances
      // unequal; two null lists compare equal.
      return Objects.equals(orgs, that.orgs);
   }

   @Override
   public int hashCode() {
      return Objects.hash(orgs);
   }

   @Override
   public String toString() {
      return "DeniedOrgsInfo{" +
            "orgs=" + orgs +
            '}';
   }
}
