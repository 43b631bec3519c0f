package com.vmware.h4.replicator.api.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * All four fields are taken from JSON as given; the constructor checks nothing, so any field may
 * be null when its property is absent.
 */
@Since("4.2")
public class VsphereVcInstance {
   public final String instanceId;
   public final String name;
   public final String apiEndpoint;
   public final String version;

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
    * VsphereVcInstance. The field comparisons call equals on this instance's own values.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      VsphereVcInstance that = (VsphereVcInstance)o;
      return instanceId.equals(that.instanceId) &&
            name.equals(that.name) &&
            apiEndpoint.equals(that.apiEndpoint) &&
            version.equals(that.version);
   }

   @Override
   public int hashCode() {
      // Must hash the same four fields that equals compares.
      return Objects.hash(instanceId, name, apiEndpoint, version);
   }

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
