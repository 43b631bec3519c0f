/*
 * Extends a storage profile with an encryption capability flag: the five shared values go to the
 * parent constructor and the extra one is kept here. Equality and hashing layer this flag on top
 * of the parent's result.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.1")
public class StorageProfileDetails extends StorageProfile {

    public final Boolean encryptionCapability;

    @JsonCreator
    public StorageProfileDetails(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("usedMB") Integer usedMB,
            @JsonProperty("limitMB") Integer limitMB,
            @JsonProperty("enabled") Boolean enabled,
            @JsonProperty("encryptionCapability") Boolean encryptionCapability) {
        super(id, name, usedMB, limitMB, enabled);
        this.encryptionCapability = encryptionCapability;
    }

    @Override
    public String toString() {
        return "StorageProfileDetails{" +
                "encryptionCapability=" + encryptionCapability +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", usedMB=" + usedMB +
                ", limitMB=" + limitMB +
                ", enabled=" + enabled +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The parent's equals repeats the class check and compares the five shared fields; only
        // when it passes is encryptionCapability compared, null-safely.
        if (!super.equals(o)) {
            return false;
        }
        StorageProfileDetails that = (StorageProfileDetails) o;
        return Objects.equals(encryptionCapability, that.encryptionCapability);
    }

    @Override
    public int hashCode() {
        // Folds the parent's hash together with the flag, so two instances that are equal under
        // equals also hash alike.
        return Objects.hash(super.hashCode(), encryptionCapability);
    }
}
