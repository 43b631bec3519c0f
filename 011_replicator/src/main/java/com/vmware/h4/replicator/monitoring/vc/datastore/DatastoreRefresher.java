package com.vmware.h4.replicator.monitoring.vc.datastore;

import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;

/**
 * Marker interface for refresher of Datastore info from VC.
 *
 * Used to poll VC for Datastore info.
 * Provides static view of one Datastore's, i.e. everything returned is assumed valid until the next refresh.
 */
public interface DatastoreRefresher extends VimEntityRefresher<DatastoreEntityInfo> {
}
