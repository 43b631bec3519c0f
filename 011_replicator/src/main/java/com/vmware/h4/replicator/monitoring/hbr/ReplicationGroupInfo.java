/*
 * Holds one poll's HBR data for a replication group as a set of final fields, with withVm as the
 * only way to derive a variant. The class defines no equals or hashCode, so two instances compare
 * by identity even when every field matches.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;

/**
 * Replication group view from HBR at one poll: its state name, current RPO violation, latest
 * instance, last error and the VM it replicates.
 */
public class ReplicationGroupInfo implements EntityInfo {
    public final EntityKey key;
    public final String state;
    /**
     * Boxed, so it may be null, which is distinct from a violation of zero.
     */
    public final Integer currentRpoViolation;
    public final HbrInstanceInfo latestInstance;
    /**
     * Kept as the exception object itself rather than a message; toString prints it through its
     * own toString.
     */
    public final Exception lastGroupError;
    public final HbrVmInfo vm;

    public ReplicationGroupInfo(EntityKey key, String state, Integer currentRpoViolation,
                                HbrInstanceInfo latestInstance, Exception lastGroupError, HbrVmInfo vm) {
        this.key = key;
        this.state = state;
        this.currentRpoViolation = currentRpoViolation;
        this.latestInstance = latestInstance;
        this.lastGroupError = lastGroupError;
        this.vm = vm;
    }

    @Override
    public EntityKey getKey() {
        return key;
    }

    /**
     * Copies every other field by reference and swaps in only the VM, so the original instance is
     * left unchanged.
     */
    public ReplicationGroupInfo withVm(HbrVmInfo vm) {
        return new ReplicationGroupInfo(key, state, currentRpoViolation, latestInstance, lastGroupError, vm);
    }

    @Override
    public String toString() {
        return "ReplicationGroupInfo{" +
                "key=" + key +
                ", state='" + state + '\'' +
                ", currentRpoViolation=" + currentRpoViolation +
                ", latestInstance=" + latestInstance +
                ", lastGroupError=" + lastGroupError +
                ", vm=" + vm +
                '}';
    }
}
