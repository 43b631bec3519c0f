/*
 * Immutable value holder for four string attributes, built by Jackson from JSON through the
 * annotated constructor and compared by value. equals, hashCode and toString all read the same
 * four fields, so objects that compare equal also hash equal.
 */
package com.vmware.h4.replicator.api.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class VsphereVcInstance {
   /**
    * All fields are public and final, and any of them may be null because the constructor stores
    * its arguments without checks.
    */
   public final String instanceId;
   public final String name;
   public final String apiEndpoint;
   public final String version;

   /**
    * Jackson binds each JSON property by the name in its annotation, and an absent property
    * arrives as null.
    */
   @JsonCreator
   public VsphereVcInstance(@JsonProperty("instanceId") String instanceId,
         @JsonProperty("name") String name,
         @JsonProperty("apiEndpoint") String apiEndpoint,
         @JsonProperty("version") String version) {
      this.instanceId = instanceId;
      this.name = name;
      this.apiEndpoint = apiEndpoint;
      this.version = version;
   }

   /**
    * Uses getClass rather than instanceof, so a subclass instance never equals a
    * VsphereVcInstance. The field comparisons use Objects.equals, so null fields compare safely.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      VsphereVcInstance that = (VsphereVcInstance)o;
      return Objects.equals(instanceId, that.instanceId) &&
            Objects.equals(name, that.name) &&
            Objects.equals(apiEndpoint, that.apiEndpoint) &&
            Objects.equals(version, that.version);
   }

   @Override
   public int hashCode() {
      return Objects.hash(instanceId, name, apiEndpoint, version);
   }

   /**
    * Prints every field with each string value wrapped in single quotes; a null field prints as
    * null.
    */
   @Override
   public String toString() {
      return "VsphereVcInstance{" +
            "instanceId='" + instanceId + '\'' +
            ", name='" + name + '\'' +
            ", apiEndpoint='" + apiEndpoint + '\'' +
            ", version='" + version + '\'' +
            '}';
   }
}
