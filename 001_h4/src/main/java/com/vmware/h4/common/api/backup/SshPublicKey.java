/*
 * Immutable wrapper around one SSH public key string, read from or written as JSON with a single
 * sshPublicKey property, with equality and hashing following that string.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.5")
public class SshPublicKey {
    /**
     * NotNull only rules out a missing key, so an empty string still passes validation.
     */
    @NotNull
    public final String sshPublicKey;

    @JsonCreator
    public SshPublicKey(@JsonProperty("sshPublicKey") String sshPublicKey) {
        this.sshPublicKey = sshPublicKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SshPublicKey that = (SshPublicKey) o;
        // Like the other classes, this compares the field with Objects.equals, so a null
        // sshPublicKey is handled.
        return Objects.equals(sshPublicKey, that.sshPublicKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sshPublicKey);
    }

    @Override
    public String toString() {
        // The key text is printed in full, unlike the masked password fields of the request
        // classes.
        return "SshPublicKey{" +
                "sshPublicKey='" + sshPublicKey + '\'' +
                '}';
    }
}
