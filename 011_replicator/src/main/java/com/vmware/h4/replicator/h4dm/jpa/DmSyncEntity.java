/*
 * Groups the state of the current sync of a source replication: the sync id, the snapshot id, a
 * disks-only flag and its forward tasks. As an embeddable, its columns live in the owning
 * src_dm_replication row. clear resets every field, and the forward tasks, mapped by
 * DmForwardTaskEntity.replication, are removed as orphans when the list is emptied.
 */
package com.vmware.h4.replicator.h4dm.jpa;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Embeddable
public class DmSyncEntity {
    private UUID syncId;
    private String snapshotId;
    /**
     * Boxed Boolean so that clear can store null for no value, even though the setter only accepts
     * a primitive.
     */
    private Boolean disksOnly;

    @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy
    private List<DmForwardTaskEntity> forwardTasks;

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public List<DmForwardTaskEntity> getForwardTasks() {
        return forwardTasks;
    }

    /**
     * Copies into the existing list instead of swapping the reference, so orphan removal sees the
     * change. For example, going from [a, b] to [b, c] deletes a. A null argument throws at
     * addAll.
     */
    public void setForwardTasks(List<DmForwardTaskEntity> forwardTasks) {
        if (this.forwardTasks == null) {
            this.forwardTasks = new ArrayList<>();
        }
        this.forwardTasks.clear();
        this.forwardTasks.addAll(forwardTasks);
    }

    public Boolean getDisksOnly() {
        return disksOnly;
    }

    public void setDisksOnly(boolean disksOnly) {
        this.disksOnly = disksOnly;
    }

    /**
     * Emptying the list, rather than nulling it, lets orphan removal delete the task rows on
     * flush.
     */
    public void clear() {
        syncId = null;
        snapshotId = null;
        disksOnly = null;

        if (forwardTasks != null) {
            forwardTasks.clear();
        }
    }
}
