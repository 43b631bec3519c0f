/*
 * Immutable value pairing an org VDC sizing policy's UUID with its name; Jackson builds it through
 * the annotated constructor, and toString quotes the name.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class OrgVdcSizingPolicy {

   public final UUID id;
   public final String name;

   @JsonCreator
   public OrgVdcSizingPolicy(@JsonProperty("id") UUID id, @JsonProperty("name") String name) {
      this.id = id;
      this.name = name;
   }

   @Override
   public String toString() {
      return "OrgVdcSizingPolicy{id=" + id + ", name='" + name + "'}";
   }
}
