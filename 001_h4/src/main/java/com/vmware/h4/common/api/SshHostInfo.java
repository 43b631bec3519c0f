/*
 * Immutable JSON value for an SSH endpoint, built by Jackson through the annotated constructor and
 * compared field by field.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotBlank;

/**
 * An SSH host: its name or address, and its port (null means the default port 22).
 */
@Since("4.5")
public class SshHostInfo {
    /**
     * Checked only when bean validation runs; the constructor itself accepts null or blank.
     */
    @NotBlank
    public final String host;
    /**
     * Boxed so JSON may omit it; equals treats a null port and 22 as different values.
     */
    public final Integer port;

    @JsonCreator
    public SshHostInfo(@JsonProperty("host") String host,
                       @JsonProperty("port") Integer port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SshHostInfo that = (SshHostInfo) o;
        return Objects.equals(host, that.host) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        // The port prints as null when unset.
        return "SshHostInfo{host='" + host + "', port=" + port + '}';
    }
}
