package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.5")
public class SshPublicKey {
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
        // Unlike the other classes, this calls equals on the field directly, so a null
        // sshPublicKey throws NullPointerException.
        return sshPublicKey.equals(that.sshPublicKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sshPublicKey);
    }

    @Override
    public String toString() {
        return "SshPublicKey{" +
                "sshPublicKey='" + sshPublicKey + '\'' +
                '}';
    }
}
