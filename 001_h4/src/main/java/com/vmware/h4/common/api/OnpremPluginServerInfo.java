/*
 * Describes one plugin server, built from JSON through the @JsonCreator constructor and compared
 * by value across all six string fields. OnpremSessionDetails keeps these in sets, so equals and
 * hashCode decide which entries count as duplicates there.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class OnpremPluginServerInfo {
    /**
     * Kept as a plain String rather than a UUID, so no format check happens when it is
     * deserialized.
     */
    public final String instanceId;
    public final String type;
    public final String version;

    /**
     * Path to the base API endpoint provided by the plugin server.
     */
    public final String apiEndpoint;

    /**
     * Plugin file name.
     */
    public final String pluginUrl;

    /**
     * Short human-readable description.
     */
    public final String description;

    /**
     * Each JSON property maps to the parameter of the same name; a property missing from the input
     * arrives as null and is stored as is.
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
        if (o == null || getClass() != o.getClass()) return false;
        OnpremPluginServerInfo that = (OnpremPluginServerInfo) o;
        // All six fields are compared null-safely, so two entries that differ only in description
        // are still distinct elements of a Set.
        return Objects.equals(instanceId, that.instanceId) &&
                Objects.equals(type, that.type) &&
                Objects.equals(version, that.version) &&
                Objects.equals(apiEndpoint, that.apiEndpoint) &&
                Objects.equals(pluginUrl, that.pluginUrl) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {

        // Uses the same six fields as equals, which keeps hash-based sets consistent with
        // equality.
        return Objects.hash(instanceId, type, version, apiEndpoint, pluginUrl, description);
    }

    @Override
    public String toString() {
        // Every field is quoted, so a null value shows as 'null' inside quotes.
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
