/*
 * Decides whether a replication is H4DM-based, either from a stored entity's data engine or from
 * the prefix of a manager replication id.
 */
package com.vmware.h4.cloud.h4dm;

import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VmReplication;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DmReplicationHelper {

    public boolean isDmBased(VmReplication replication) {
        return replication != null && DataEngine.H4DM == replication.dataEngine;
    }

    /**
     * Null, empty or blank ids give false; otherwise a case-sensitive `"H4DM-"` prefix decides, so
     * `"H4DM-7"` is true and `"h4dm-7"` is false.
     */
    public boolean isDmBased(String managerReplicationId) {
        return StringUtils.isNotBlank(managerReplicationId) && managerReplicationId.startsWith("H4DM-");
    }
}
