/*
 * Callback interface receiving a list of destination replication states as new instances.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;

import java.util.List;

public interface InstanceListener {
    void onNewInstances(List<DestinationReplicationState> newInstances);
}
