/*
 * Pairs an SSH host description with the list of host keys trusted for it, built from JSON and
 * compared by value. The only derived copy is withHostInfo, which swaps the host and reuses the
 * key list.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.5")
public class SshTrustInfo {
    public final SshHostInfo hostInfo;
    /**
     * Stored by reference, so the list object is shared by this instance and every copy made
     * through withHostInfo.
     */
    public final List<SshHostKey> keys;

    @JsonCreator
    public SshTrustInfo(@JsonProperty("hostInfo") SshHostInfo hostInfo,
                        @JsonProperty("keys") List<SshHostKey> keys) {
        this.hostInfo = hostInfo;
        this.keys = keys;
    }

    /**
     * @param newHostInfo the new {@link SshHostInfo} object
     * @return a new {@link SshTrustInfo} object with the updated {@link SshHostInfo}
     */
    public SshTrustInfo withHostInfo(SshHostInfo newHostInfo) {
        // The new object points at the same keys list, not a copy of it.
        return new SshTrustInfo(newHostInfo, keys);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SshTrustInfo that = (SshTrustInfo) o;
        // Lists compare in order, so the same keys listed in a different order make two objects
        // unequal.
        return Objects.equals(hostInfo, that.hostInfo) &&
                Objects.equals(keys, that.keys);
    }

    @Override
    public int hashCode() {

        return Objects.hash(hostInfo, keys);
    }

    @Override
    public String toString() {
        return "SshHostKeys{" +
                "hostInfo=" + hostInfo +
                ", keys=" + keys +
                '}';
    }
}
