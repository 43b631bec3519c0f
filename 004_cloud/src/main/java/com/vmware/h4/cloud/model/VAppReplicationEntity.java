/*
 * Stores a vApp replication as a JPA entity: its id, owner, embedded source, destination and
 * descriptor data, and links to VM replications, recovery step relations and network settings. The
 * table's unique constraints allow one replication per source vApp and source site, and one per
 * recovered vApp and destination site. An optimistic-lock version guards concurrent updates.
 * updateNetworkSettings keeps at most one network settings child per failover type, and
 * toVappReplication converts the entity to the VappReplication model.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

/**
 * Fields are mapped directly, except the id, which switches to property access on its getter. The
 * constraint names are the public constants below.
 */
@Entity
@Table(name = "vappreplication", indexes = {
        @Index(columnList = "lastUpdated", name = "vapp_rep_last_updated_ix"),
}, uniqueConstraints = {
        @UniqueConstraint(name = VAppReplicationEntity.UK_SOURCE_VAPP_ID, columnNames = {"vAppId", "source_site"}),
        @UniqueConstraint(name = VAppReplicationEntity.UK_RECOVERED_VAPP_ID, columnNames = {"recoveredVAppId", "destination_site"})
})
@Access(AccessType.FIELD)
public class VAppReplicationEntity {
    // Names used for the unique constraints in the table definition.
    public static final String UK_SOURCE_VAPP_ID = "uk_source_vapp_id";
    public static final String UK_RECOVERED_VAPP_ID = "uk_recovered_vapp_id";

    private String id;
    private String owner;
    // JPA increments this on each update. A write based on a stale version fails with an
    // optimistic lock exception.
    @Version
    private Long version;
    @Embedded
    private SourceVAppInfoEntity sourceVAppInfo;
    @Embedded
    private DestinationVAppInfoEntity destinationVAppInfo;
    @Embedded
    private VAppDescriptorEntity vAppDescriptor;
    // Inverse side with no cascade, so VM replication rows are neither saved nor deleted through
    // this set. It stays null on a new instance made by the constructor.
    @OneToMany(mappedBy = "vAppReplication")
    private Set<VmReplicationEntity> vmReplications;
    // Deleting the replication also deletes its recovery step relations.
    @OneToMany(mappedBy = "vappReplication", cascade = CascadeType.REMOVE)
    private Set<RecoveryStepVappReplicationEntity> recoveryStepRelations;
    private Date lastUpdated;
    private boolean isMigration;
    private Date replicationStartTime;

    // Must be set before persist, because the column is not nullable.
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private DataEngine dataEngine;

    // Network settings are fully owned: saved, updated and deleted with the replication, and
    // removing one from the set deletes its row. Loaded in primary-key order. When created here
    // the set is a LinkedHashSet, which keeps insertion order.
    @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy
    private Set<VAppNetworkSettingsEntity> networkSettings;

    // No-argument constructor used by JPA.
    public VAppReplicationEntity() {
    }

    // Sets lastUpdated and replicationStartTime to the current time. The collections are left null
    // until JPA loads them or updateNetworkSettings creates one.
    public VAppReplicationEntity(String id, String owner, SourceVAppInfoEntity sourceVAppInfo,
                                 DestinationVAppInfoEntity destinationVAppInfo, VAppDescriptorEntity vAppDescriptor,
                                 boolean isMigration, DataEngine dataEngine) {
        this.id = id;
        this.owner = owner;
        this.sourceVAppInfo = sourceVAppInfo;
        this.destinationVAppInfo = destinationVAppInfo;
        this.vAppDescriptor = vAppDescriptor;
        this.lastUpdated = new Date();
        this.isMigration = isMigration;
        this.dataEngine = dataEngine;
        this.replicationStartTime = new Date();
    }

    // Property access: the provider reads and writes the id through this getter and setId.
    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public SourceVAppInfoEntity getSourceVAppInfoEntity() {
        return sourceVAppInfo;
    }

    public void setSourceVAppInfo(SourceVAppInfoEntity sourceVAppInfo) {
        this.sourceVAppInfo = sourceVAppInfo;
    }

    public DestinationVAppInfoEntity getDestinationVAppInfoEntity() {
        return destinationVAppInfo;
    }

    public void setDestinationVAppInfoEntity(DestinationVAppInfoEntity destinationVAppInfo) {
        this.destinationVAppInfo = destinationVAppInfo;
    }

    public VAppDescriptorEntity getvAppDescriptorEntity() {
        return vAppDescriptor;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean getMigration() {
        return isMigration;
    }

    public void setMigration(boolean migration) {
        isMigration = migration;
    }

    public DataEngine getDataEngine() {
        return dataEngine;
    }

    public void setDataEngine(DataEngine dataEngine) {
        this.dataEngine = dataEngine;
    }

    public Date getReplicationStartTime() {
        return replicationStartTime;
    }

    public Set<VmReplicationEntity> getVmReplications() {
        return vmReplications;
    }

    // lastUpdated is passed as epoch milliseconds. The source, destination and descriptor values
    // must be present, since each is dereferenced.
    public VappReplication toVappReplication() {
        return new VappReplication(id, owner,
                sourceVAppInfo.toSourceInfo(),
                destinationVAppInfo.toDestinationInfo(),
                vAppDescriptor.toVappDescriptor(),
                lastUpdated.getTime(), isMigration, dataEngine,
                destinationVAppInfo.getRtVAppId()
        );
    }

    public void setvAppDescriptor(VAppDescriptorEntity vAppDescriptor) {
        this.vAppDescriptor = vAppDescriptor;

    }

    public Set<VAppNetworkSettingsEntity> getNetworkSettings() {
        return networkSettings;
    }

    // Reconciles per type: a null argument removes that type's entity, and a non-null one updates
    // the existing entity or creates one. Example: existing FAILOVER and FAILOVER_TEST, called
    // with (x, null), gives FAILOVER updated from x and FAILOVER_TEST removed.
    public void updateNetworkSettings(VAppNetworkSettings failoverVAppNetworkSettings,
                                      VAppNetworkSettings failoverTestVAppNetworkSettings) {
        if (networkSettings == null) {
            networkSettings = new LinkedHashSet<>();
        }

        Iterator<VAppNetworkSettingsEntity> currentIterator = networkSettings.iterator();
        while (currentIterator.hasNext()) {
            VAppNetworkSettingsEntity currentEntity = currentIterator.next();
            if (currentEntity.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER) {
                if (failoverVAppNetworkSettings == null) {
                    currentIterator.remove();
                } else {
                    currentEntity.updateNetworkSettings(failoverVAppNetworkSettings);
                    // Clearing the local marks the argument as used, so it is not added again
                    // below. A second FAILOVER entity met later in the loop is then removed.
                    failoverVAppNetworkSettings = null;
                }
            } else if (currentEntity.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST) {
                if (failoverTestVAppNetworkSettings == null) {
                    currentIterator.remove();
                } else {
                    currentEntity.updateNetworkSettings(failoverTestVAppNetworkSettings);
                    failoverTestVAppNetworkSettings = null;
                }
            }
        }
        // Reached with a non-null value only when no existing entity of this type consumed it.
        if (failoverVAppNetworkSettings != null) {
            networkSettings.add(new VAppNetworkSettingsEntity(
                    VAppNetworkSettingsEntity.FailoverType.FAILOVER, failoverVAppNetworkSettings, this));
        }
        if (failoverTestVAppNetworkSettings != null) {
            networkSettings.add(new VAppNetworkSettingsEntity(
                    VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST, failoverTestVAppNetworkSettings, this));
        }
    }

    // Prints no collections and leaves out dataEngine and replicationStartTime.
    @Override
    public String toString() {
        return "VAppReplicationEntity{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", version=" + version +
                ", sourceVAppInfo=" + sourceVAppInfo +
                ", destinationVAppInfo=" + destinationVAppInfo +
                ", vAppDescriptor=" + vAppDescriptor +
                ", lastUpdated=" + lastUpdated +
                ", isMigration=" + isMigration +
                '}';
    }
}
