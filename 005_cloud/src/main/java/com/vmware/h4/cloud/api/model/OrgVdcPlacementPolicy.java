/*
 * Immutable value pairing an org VDC placement policy's UUID with its name; Jackson builds it
 * through the annotated constructor, and toString quotes the name.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class OrgVdcPlacementPolicy {

   public final UUID id;
   public final String name;

   @JsonCreator
   public OrgVdcPlacementPolicy(@JsonProperty("id") UUID id, @JsonProperty("name") String name) {
      this.id = id;
      this.name = name;
   }

   @Override
   public String toString() {
      return "OrgVdcPlacementPolicy{id=" + id + ", name='" + name + "'}";
   }
}
