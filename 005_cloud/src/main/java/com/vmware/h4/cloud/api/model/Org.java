/*
 * Describes an org by its id, name, display name and enabled flag, with final fields read from
 * JSON through the annotated constructor.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * No equals or hashCode is declared, so Object's identity comparison applies and two Orgs with the
 * same fields are unequal.
 */
public class Org {

   public final String id;
   public final String name;
   public final String displayName;
   public final boolean enabled;

   @JsonCreator
   public Org(
         @JsonProperty("id") String id,
         @JsonProperty("name") String name,
         @JsonProperty("displayName") String displayName,
         @JsonProperty("enabled") boolean enabled) {
      this.id = id;
      this.name = name;
      this.displayName = displayName;
      this.enabled = enabled;
   }

   @Override
   public String toString() {
      return "Org{id='" + id + "', name='" + name + "', displayName='" + displayName + "', enabled=" + enabled + '}';
   }
}
