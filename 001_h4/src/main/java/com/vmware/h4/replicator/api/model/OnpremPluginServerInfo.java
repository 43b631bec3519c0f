/*
 * Immutable value holding six strings that describe a plugin server, built by Jackson through the
 * annotated constructor from JSON properties of the same names. Equality, hashing and the text
 * form all use every field, so two instances read from identical JSON compare equal and can sit in
 * a set together as one element.
 */
package com.vmware.h4.replicator.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class OnpremPluginServerInfo {

   public final String instanceId;
   public final String type;
   public final String version;
   public final String apiEndpoint;
   public final String pluginUrl;
   public final String description;

   /**
    * Each JSON property maps to the parameter with the matching name, and the values are stored
    * exactly as given: nothing here checks, trims or defaults them, so nulls are kept.
    */
   @JsonCreator
   public OnpremPluginServerInfo(
         @JsonProperty("instanceId") String instanceId,
         @JsonProperty("type") String type,
         @JsonProperty("version") String version,
         @JsonProperty("apiEndpoint") String apiEndpoint,
         @JsonProperty("pluginUrl") String pluginUrl,
         @JsonProperty("description") String description) {

      this.instanceId = instanceId;
      this.type = type;
      this.version = version;
      this.apiEndpoint = apiEndpoint;
      this.pluginUrl = pluginUrl;
      this.description = description;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing exact classes rather than using instanceof means a subclass instance never
      // equals a base instance, which keeps equality symmetric.
      if (o == null || getClass() != o.getClass()) return false;
      OnpremPluginServerInfo that = (OnpremPluginServerInfo) o;
      // Objects.equals treats two null fields as equal, so instances whose fields are null in the
      // same places still match.
      return Objects.equals(instanceId, that.instanceId) &&
            Objects.equals(type, that.type) &&
            Objects.equals(version, that.version) &&
            Objects.equals(apiEndpoint, that.apiEndpoint) &&
            Objects.equals(pluginUrl, that.pluginUrl) &&
            Objects.equals(description, that.description);
   }

   @Override
   public int hashCode() {
      // Hashes the same six fields that equals compares, so equal instances always share a hash,
      // which the Set values in the session details depend on.
      return Objects.hash(instanceId, type, version, apiEndpoint, pluginUrl, description);
   }

   @Override
   public String toString() {
      // Null fields print inside the quotes as the text null, for example instanceId='null'.
      return "OnpremPluginServerInfo{" +
            "instanceId='" + instanceId + '\'' +
            ", type='" + type + '\'' +
            ", version='" + version + '\'' +
            ", apiEndpoint='" + apiEndpoint + '\'' +
            ", pluginUrl='" + pluginUrl + '\'' +
            ", description='" + description + '\'' +
            '}';
   }
}
