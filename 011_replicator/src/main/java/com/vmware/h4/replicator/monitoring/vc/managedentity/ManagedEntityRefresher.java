package com.vmware.h4.replicator.monitoring.vc.managedentity;

import com.vmware.h4.replicator.vc.monitoring.ManagedEntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;

/**
 * refresher of {@link ManagedEntityInfo}
 */
public interface ManagedEntityRefresher extends VimEntityRefresher<ManagedEntityInfo> {
}
