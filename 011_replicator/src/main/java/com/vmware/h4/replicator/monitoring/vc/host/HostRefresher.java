package com.vmware.h4.replicator.monitoring.vc.host;

import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;

/**
 * Marker interface for refresher of Host info from VC.
 *
 * Used to poll VC for Host info.
 * Provides static view of one Host's info, i.e. everything returned is assumed valid until the next refresh.
 */
public interface HostRefresher extends VimEntityRefresher<HostEntityInfo> {
}
