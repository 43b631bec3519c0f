/*
 * Holds one SSH host key: its type, the key text and an optional SHA-256 fingerprint, built from
 * JSON and compared by value. Only keyType and key carry @NotBlank, so a validation pass accepts a
 * missing fingerprint.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

@Since("4.5")
public class SshHostKey {
    @NotBlank
    public final String keyType;
    @NotBlank
    public final String key;
    /**
     * The constructor neither computes this from key nor checks it against key; it is stored as
     * given.
     */
    public final String sha256Fingerprint;

    @JsonCreator
    public SshHostKey(
            @JsonProperty("keyType") String keyType,
            @JsonProperty("key") String key,
            @JsonProperty("sha256Fingerprint") String sha256Fingerprint) {
        this.keyType = keyType;
        this.key = key;
        this.sha256Fingerprint = sha256Fingerprint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SshHostKey that = (SshHostKey) o;
        // The fingerprint is part of equality, so the same key with and without a fingerprint
        // counts as two different values.
        return Objects.equals(keyType, that.keyType) &&
                Objects.equals(key, that.key) &&
                Objects.equals(sha256Fingerprint, that.sha256Fingerprint);
    }

    @Override
    public int hashCode() {

        return Objects.hash(keyType, key, sha256Fingerprint);
    }

    @Override
    public String toString() {
        return "SshHostKey{" +
                ", keyType='" + keyType + '\'' +
                ", key='" + key + '\'' +
                ", sha256Fingerprint='" + sha256Fingerprint + '\'' +
                '}';
    }
}
