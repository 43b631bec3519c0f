/*
 * Carries a bulk request for recovery settings as a map from a string key to RecoverySettings.
 * Jackson builds it through the annotated constructor, and equality, hashing and text form are all
 * delegated to that map.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;

import java.util.Map;
import java.util.Objects;

@Since("4.6")
public class BulkRecoverySettingsRequest {
    /**
     * Held as passed, not copied. It is null when the JSON omits the property, and equals,
     * hashCode and toString all accept that.
     */
    public final Map<String, RecoverySettings> replicationToRecoverySettings;

    @JsonCreator
    public BulkRecoverySettingsRequest(
            @JsonProperty("replicationToRecoverySettings") Map<String, RecoverySettings> replicationToRecoverySettings) {
        this.replicationToRecoverySettings = replicationToRecoverySettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BulkRecoverySettingsRequest that = (BulkRecoverySettingsRequest) o;
        return Objects.equals(replicationToRecoverySettings, that.replicationToRecoverySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(replicationToRecoverySettings);
    }

    @Override
    public String toString() {
        return "BulkRecoverySettingsRequest{" +
                "replicationToRecoverySettings=" + replicationToRecoverySettings +
                '}';
    }
}
