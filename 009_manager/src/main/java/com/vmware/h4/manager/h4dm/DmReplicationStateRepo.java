/*
 * Holds per-replication runtime state in memory only, keyed by replication id, so it does not
 * survive a restart. Every update goes through ConcurrentHashMap.compute, making each
 * read-modify-write for one id atomic, and a missing entry starts as an all-null state that the
 * update function then changes.
 */
package com.vmware.h4.manager.h4dm;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.h4dm.DmReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.stereotype.Service;

@Service
public class DmReplicationStateRepo {

	protected final ConcurrentHashMap<String, DmReplicationState> states = new ConcurrentHashMap<>();

	protected DmReplicationState update(String replicationId,
			Function<DmReplicationState, DmReplicationState> stateUpdate) {
		// compute removes the entry if the function returns null, so update functions must return
		// a state.
		return states.compute(replicationId, (k, v) -> stateUpdate.apply(v == null ? initEmptyState() : v));
	}

	protected DmReplicationState initEmptyState() {
		return new DmReplicationState(null, null, null, null);
	}

	public DmReplicationState updateRecoveryInfo(String replicationId, RecoveryInfo recoveryInfo) {
		return update(replicationId, oldState -> oldState.withRecoveryInfo(recoveryInfo));
	}

	public DmReplicationState updateState(String replicationId, SourceReplicationState.State state) {
		return update(replicationId, oldState -> oldState.withState(state));
	}

	public DmReplicationState updateSyncProgress(String replicationId, int progress) {
		return update(replicationId, oldState -> oldState.withSyncProgress(progress));
	}

	public DmReplicationState updateLastError(String replicationId, ApiError lastError) {
		return update(replicationId, oldState -> oldState.withLastError(lastError));
	}

	/**
	 * Null arguments clear their fields; passing null syncProgress, for example, clears any
	 * previous progress.
	 */
	public DmReplicationState updateReplicationState(String replicationId,
			SourceReplicationState.State state, Integer syncProgress, ApiError lastError) {
		return update(replicationId, oldState -> oldState
				.withState(state)
				.withSyncProgress(syncProgress)
				.withLastError(lastError)
		);
	}

	public DmReplicationState setSyncing(String replicationId) {
		// Starting a sync resets progress to 0.
		return update(replicationId, oldState ->
				oldState.withState(SourceReplicationState.State.syncing).withSyncProgress(0));
	}

	public DmReplicationState clearSyncing(String replicationId) {
		// Ending a sync sets idle and clears progress to null.
		return update(replicationId, oldState ->
				oldState.withState(SourceReplicationState.State.idle).withSyncProgress(null));
	}

	public void remove(String replicationId) {
		states.remove(replicationId);
	}

	/**
	 * False for an unknown id or missing recovery info; true only for COMPLETE.
	 */
	public boolean isRecovered(String replicationId) {
		DmReplicationState state = findById(replicationId);
		if (state == null) {
			return false;
		}
		if (state.recoveryInfo == null) {
			return false;
		}
		return state.recoveryInfo.recoveryState == RecoveryState.COMPLETE;
	}

	/**
	 * Returns null for an unknown id without creating an entry, unlike the update methods.
	 */
	public DmReplicationState findById(String replicationId) {
		return states.get(replicationId);
	}
}
