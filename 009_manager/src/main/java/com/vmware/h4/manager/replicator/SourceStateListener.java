/*
 * Callback interface that receives a list of source replication states.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.List;

public interface SourceStateListener {

    void onSourceState(List<SourceReplicationState> state);
}
