/*
 * Immutable JSON settings for the source side of an attach: the vcId, vmId and groupId, RPO,
 * compression and encryption flags, the configured disk UUIDs and the destination's LwdSettings.
 * Jackson builds it through the annotated constructor. equals, hashCode and toString cover all
 * eight fields, so two settings match only when every field matches.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.lwd.LwdSettings;

import java.util.Set;
import java.util.UUID;

public class AttachSourceSettings {
    public final String vcId;
    public final String vmId;
    public final String groupId;
    /**
     * rpo, compression and encryption are primitives, so when absent from JSON they arrive as 0
     * and false under Jackson's defaults.
     */
    public final long rpo;
    public final boolean compression;
    public final boolean encryption;
    /**
     * Set equality ignores order, so two settings listing the same disk UUIDs in any order compare
     * equal.
     */
    public final Set<UUID> configuredDisks;
    public final LwdSettings destinationLwdSettings;

    @JsonCreator
    public AttachSourceSettings(@JsonProperty("vcId") String vcId,
                                @JsonProperty("vmId") String vmId,
                                @JsonProperty("groupId") String groupId,
                                @JsonProperty("rpo") long rpo,
                                @JsonProperty("compression") boolean compression,
                                @JsonProperty("encryption") boolean encryption,
                                @JsonProperty("configuredDisks") Set<UUID> configuredDisks,
                                @JsonProperty("destinationLwdSettings") LwdSettings destinationLwdSettings) {
        this.vcId = vcId;
        this.vmId = vmId;
        this.groupId = groupId;
        this.rpo = rpo;
        this.compression = compression;
        this.encryption = encryption;
        // The set is stored as passed, not copied, so later changes to that set object show
        // through this field.
        this.configuredDisks = configuredDisks;
        this.destinationLwdSettings = destinationLwdSettings;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (compression ? 1231 : 1237);
        result = prime * result + ((configuredDisks == null) ? 0 : configuredDisks.hashCode());
        result = prime * result + ((destinationLwdSettings == null) ? 0 : destinationLwdSettings.hashCode());
        result = prime * result + (encryption ? 1231 : 1237);
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        // Folds the 64-bit rpo into an int by XORing its high and low halves, as Long.hashCode
        // does. For example, rpo = 2^32 + 1 shifts to 1, the XOR gives 2^32, and the cast to int
        // leaves 0, while rpo = 15 gives 15.
        result = prime * result + (int) (rpo ^ (rpo >>> 32));
        result = prime * result + ((vcId == null) ? 0 : vcId.hashCode());
        result = prime * result + ((vmId == null) ? 0 : vmId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AttachSourceSettings other = (AttachSourceSettings) obj;
        // Primitive fields are compared with != and object fields null-safely, where two nulls
        // count as a match.
        if (compression != other.compression) return false;
        if (configuredDisks == null) {
            if (other.configuredDisks != null) return false;
        } else if (!configuredDisks.equals(other.configuredDisks)) return false;
        if (destinationLwdSettings == null) {
            if (other.destinationLwdSettings != null) return false;
        } else if (!destinationLwdSettings.equals(other.destinationLwdSettings)) return false;
        if (encryption != other.encryption) return false;
        if (groupId == null) {
            if (other.groupId != null) return false;
        } else if (!groupId.equals(other.groupId)) return false;
        if (rpo != other.rpo) return false;
        if (vcId == null) {
            if (other.vcId != null) return false;
        } else if (!vcId.equals(other.vcId)) return false;
        if (vmId == null) {
            if (other.vmId != null) return false;
        } else if (!vmId.equals(other.vmId)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "AttachSourceSettings [vcId=" + vcId + ", vmId=" + vmId + ", groupId=" + groupId + ", rpo=" + rpo
                + ", compression=" + compression + ", encryption=" + encryption + ", configuredDisks=" + configuredDisks
                + ", destinationLwdSettings=" + destinationLwdSettings + "]";
    }

}
