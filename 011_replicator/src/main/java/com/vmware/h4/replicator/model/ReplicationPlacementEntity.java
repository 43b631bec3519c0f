/*
 * Embeddable group of replication placement columns (vCenter id, datastore id, folder, storage
 * profile) stored in the owning entity's table; toReplicationPlacement converts them to the API
 * placement.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Collections;

import javax.persistence.Embeddable;

@Embeddable
public class ReplicationPlacementEntity {

    private String vcId;
    private String datastoreId;
    private String folder;
    private String storageProfileId;

    /**
     * For JPA; all columns start null, and when every column of an embedded value is null,
     * Hibernate loads the embedded field itself as null.
     */
    public ReplicationPlacementEntity() {
    }

    public ReplicationPlacementEntity(
        String vcId,
        String datastoreId,
        String folder,
        String storageProfileId) {
        super();
        this.vcId = vcId;
        this.datastoreId = datastoreId;
        this.folder = folder;
        this.storageProfileId = storageProfileId;
    }

    public String getVcId() {
        return vcId;
    }

    public void setVcId(String vcId) {
        this.vcId = vcId;
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public String getFolder() {
        return folder;
    }

    public String getStorageProfileId() {
        return storageProfileId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setStorageProfileId(String storageProfileId) {
        this.storageProfileId = storageProfileId;
    }

    /**
     * The argument order differs from this class's constructor: datastore and folder come before
     * vcId, the fourth argument is an immutable empty list and the fifth is null.
     */
    public ReplicationPlacement toReplicationPlacement() {
        return new ReplicationPlacement(
            datastoreId,
            folder,
            vcId,
            Collections.emptyList(),
            null,
            storageProfileId);
    }
}
