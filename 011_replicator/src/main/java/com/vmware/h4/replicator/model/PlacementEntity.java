/*
 * Persists one placement record (vCenter id, datastore and folders, resource pool, host and
 * network) tied to one manager through a non-null foreign key. The constructor assigns a fresh
 * random id and also registers the new placement in the manager's in-memory placement set, so both
 * sides of the link agree. The setters return this, so calls can be chained. A version column
 * guards against concurrent updates.
 */
package com.vmware.h4.replicator.model;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Table(name = "placement")
public class PlacementEntity {

    private UUID id;

    private String vcId;
    private String datastoreId;
    private String datastoreFolder;
    private String vmFolder;
    private String resourcePool;
    private String host;
    private String networkId;

    /**
     * JPA optimistic-locking counter: the provider increments it on each update and rejects a
     * write whose version no longer matches the stored one.
     */
    @Version
    private Long version;

    /**
     * Owning side of the manager link; its column holds the manager's instanceId and may not be
     * null.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_placement"), nullable = false)
    private ManagerEntity manager;

    /**
     * Used by JPA; leaves id and manager null.
     */
    public PlacementEntity() {
    }

    public PlacementEntity(
        String vcId,
        String datastoreId,
        String datastoreFolder,
        String vmFolder,
        String resourcePool,
        String host,
        String networkId,
        ManagerEntity manager) {
        super();
        // A random id is assigned here, so an entity built with this constructor has its key
        // before it is saved.
        this.id = UUID.randomUUID();
        this.vcId = vcId;
        this.datastoreId = datastoreId;
        this.datastoreFolder = datastoreFolder;
        this.vmFolder = vmFolder;
        this.resourcePool = resourcePool;
        this.host = host;
        this.networkId = networkId;
        this.manager = manager;
        // Adds this placement to the manager's set so the inverse side shows the link without a
        // reload. A null manager throws NullPointerException here. The set compares by identity,
        // since this class does not override equals or hashCode.
        this.manager.getPlacement().add(this);
    }

    @Id
    @Access(AccessType.PROPERTY)
    @Type(type = "uuid-char")
    public UUID getId() {
        return id;
    }

    public String getVcId() {
        return vcId;
    }

    public PlacementEntity setVcId(String vcId) {
        this.vcId = vcId;
        return this;
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public PlacementEntity setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
        return this;
    }

    public String getDatastoreFolder() {
        return datastoreFolder;
    }

    public PlacementEntity setDatastoreFolder(String datastoreFolder) {
        this.datastoreFolder = datastoreFolder;
        return this;
    }

    public String getVmFolder() {
        return vmFolder;
    }

    public PlacementEntity setVmFolder(String vmFolder) {
        this.vmFolder = vmFolder;
        return this;
    }

    public String getResourcePool() {
        return resourcePool;
    }

    public PlacementEntity setResourcePool(String resourcePool) {
        this.resourcePool = resourcePool;
        return this;
    }

    public String getHost() {
        return host;
    }

    public PlacementEntity setHost(String host) {
        this.host = host;
        return this;
    }

    public String getNetworkId() {
        return networkId;
    }

    public PlacementEntity setNetworkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public PlacementEntity setId(UUID id) {
        this.id = id;
        return this;
    }

    public Long getVersion() {
        return version;
    }

    public PlacementEntity setVersion(Long version) {
        this.version = version;
        return this;
    }

    public ManagerEntity getManager() {
        return manager;
    }

    /**
     * Only the owning field changes here; unlike the constructor, neither the old nor the new
     * manager's placement set is updated.
     */
    public PlacementEntity setManager(ManagerEntity manager) {
        this.manager = manager;
        return this;
    }

    /**
     * Leaves out the manager, so printing a placement never reaches into the manager entity.
     */
    @Override
    public String toString() {
        return "PlacementEntity{" +
            "vcId='" + vcId + '\'' +
            ", datastoreId='" + datastoreId + '\'' +
            ", datastoreFolder='" + datastoreFolder + '\'' +
            ", vmFolder='" + vmFolder + '\'' +
            ", resourcePool='" + resourcePool + '\'' +
            ", host='" + host + '\'' +
            ", networkId='" + networkId + '\'' +
            ", id=" + id +
            ", version=" + version +
            '}';
    }
}
