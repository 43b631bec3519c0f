/*
 * Immutable JSON request that pairs attach settings with a detached replication, the source's
 * LwdSettings and VM configuration info. Jackson builds it through the annotated constructor.
 * equals and hashCode cover all four fields, so requests compare by value.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.DetachedReplication;

import javax.validation.Valid;

public class AttachDestinationRequest {
    @Valid
    public final AttachDestinationSettings attachSettings;

    @Valid
    public final DetachedReplication detachedReplication;

    public final LwdSettings srcLwdSettings;

    @Since("4.1")
    public final VmConfigInfo vmConfigInfo;

    @JsonCreator
    public AttachDestinationRequest(@JsonProperty("attachSettings") AttachDestinationSettings attachSettings,
                                    @JsonProperty("detachedReplication") DetachedReplication detachedReplication,
                                    @JsonProperty("srcLwdSettings") LwdSettings srcLwdSettings,
                                    @JsonProperty("vmConfigInfo") VmConfigInfo vmConfigInfo) {
        this.attachSettings = attachSettings;
        this.detachedReplication = detachedReplication;
        this.srcLwdSettings = srcLwdSettings;
        this.vmConfigInfo = vmConfigInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0; the running value is multiplied by 31 before each field is added,
        // so field order affects the hash.
        result = prime * result + ((attachSettings == null) ? 0 : attachSettings.hashCode());
        result = prime * result + ((detachedReplication == null) ? 0 : detachedReplication.hashCode());
        result = prime * result + ((srcLwdSettings == null) ? 0 : srcLwdSettings.hashCode());
        result = prime * result + ((vmConfigInfo == null) ? 0 : vmConfigInfo.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AttachDestinationRequest other = (AttachDestinationRequest) obj;
        // Each field is compared null-safely: two nulls match, a single null fails, and otherwise
        // the field's own equals decides.
        if (attachSettings == null) {
            if (other.attachSettings != null) return false;
        } else if (!attachSettings.equals(other.attachSettings)) return false;
        if (detachedReplication == null) {
            if (other.detachedReplication != null) return false;
        } else if (!detachedReplication.equals(other.detachedReplication)) return false;

        if (srcLwdSettings == null) {
            if (other.srcLwdSettings != null) return false;
        } else if (!srcLwdSettings.equals(other.srcLwdSettings)) return false;

        if (vmConfigInfo == null) {
            if (other.vmConfigInfo != null) return false;
        } else if (!vmConfigInfo.equals(other.vmConfigInfo)) return false;

        return true;
    }

    @Override
    public String toString() {
        // Prints all four fields through their own toString methods.
        return "AttachDestinationRequest [attachSettings=" + attachSettings + ", detachedReplication=" + detachedReplication
                + ", srcLwdSettings=" +srcLwdSettings+", vmConfigInfo=" + vmConfigInfo +"]";
    }

}
