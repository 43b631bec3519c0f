package com.vmware.h4.cloud.model.projection;

import java.util.Date;

/**
 * Projections for VM replications.
 * Contains replication ID, source site and organization, destination organization and VM or VAPP name.
 */
public interface VmRepIdSrcSiteDestOrgVmVappNameProjection {
    String getId();
    String getVmName();
    String getVmId();
    /**
     * VM and vApp fields sit side by side, so a row may carry a VM name, a vApp name, or both.
     */
    String getVappName();
    String getVappId();
    String getSourceSite();
    String getSourceOrg();
    String getDestinationSite();
    String getDestinationOrg();
    Date getStartTime();
    String getManagerReplicationId();
}
