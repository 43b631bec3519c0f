/*
 * Stores one set of vApp network settings for a parent replication, tagged as failover or
 * failover-test, and converts it to and from the API VAppNetworkSettings. The constructor builds
 * org VDC network and network mapping child entities from an API object, and each child points
 * back at this instance. updateNetworkSettings later reconciles both child lists in place against
 * a newer API object. toNetworkSettings turns the stored state back into an API object. The child
 * lists are owned here: every operation cascades to them, and orphan removal deletes any row
 * dropped from a list.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "vappnetworksettings")
public class VAppNetworkSettingsEntity {

    /**
     * Filled from the sequence on persist. Until then it holds the int default of 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vappnetworksettings_seq_gen")
    @SequenceGenerator(name = "vappnetworksettings_seq_gen", sequenceName = "vappnetworksettings_id_seq")
    private int id;

    /**
     * Stored as the enum constant's name, so renaming a constant would no longer match existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    private FailoverType type;

    private boolean bulkConnectVmNics;

    @OneToMany(mappedBy = "networkSettings", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy
    private List<VappOrgVdcNetworkEntity> orgVdcNetworks;

    /**
     * Lazy, so read it while the persistence context is still open; toNetworkSettings reads it
     * too.
     */
    @OneToMany(mappedBy = "networkSettings", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy
    private List<VAppNetworkMappingEntity> networkMappings;

    /**
     * Owning side of the link to the parent. It must be set before flush because the column is not
     * nullable.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_vapp_replication"), nullable = false)
    private VAppReplicationEntity replication;

    public VAppNetworkSettingsEntity() {
        // for hibernate
    }

    /**
     * bridgeOrgVdcNetworks is streamed directly and so must not be null, while a null
     * networkMappings becomes an empty list. Each child gets this instance as its parent so the
     * mappedBy side is filled.
     */
    public VAppNetworkSettingsEntity(FailoverType type, VAppNetworkSettings vAppNetworkSettings, VAppReplicationEntity replication) {
        this.type = type;
        this.bulkConnectVmNics = vAppNetworkSettings.bulkConnectVmNics;
        this.orgVdcNetworks = vAppNetworkSettings.bridgeOrgVdcNetworks
                .stream()
                .map(orgVdcNetwork -> new VappOrgVdcNetworkEntity(orgVdcNetwork, this))
                .collect(Collectors.toList());
        if (vAppNetworkSettings.networkMappings != null) {
            this.networkMappings = vAppNetworkSettings.networkMappings
                    .stream()
                    .map(networkMapping -> new VAppNetworkMappingEntity(networkMapping, this))
                    .collect(Collectors.toList());
        } else {
            this.networkMappings = new ArrayList<>();
        }
        this.replication = replication;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public FailoverType getType() {
        return type;
    }

    public void setType(FailoverType type) {
        this.type = type;
    }

    public boolean isBulkConnectVmNics() {
        return bulkConnectVmNics;
    }

    public List<VappOrgVdcNetworkEntity> getOrgVdcNetworks() {
        return orgVdcNetworks;
    }

    public List<VAppNetworkMappingEntity> getNetworkMappings() {
        return networkMappings;
    }

    /**
     * The lists are reconciled in place rather than replaced, so matched children keep their ids
     * and only unmatched ones are deleted. Type and replication are not changed.
     */
    public void updateNetworkSettings(VAppNetworkSettings vAppNetworkSettings) {
        this.bulkConnectVmNics = vAppNetworkSettings.bulkConnectVmNics;
        updateOrgVdcNetworks(vAppNetworkSettings.bridgeOrgVdcNetworks);
        updateNetworkMappings(vAppNetworkSettings.networkMappings);
    }

    /**
     * Matches children to incoming entries by network id. Example: current [A, B] and incoming
     * [B', C] gives B renamed to B'.name, A removed and C appended. Survivors keep their position
     * and new entries go at the end.
     */
    private void updateOrgVdcNetworks(List<VAppNetworkSettings.OrgVdcNetwork> bridgeOrgVdcNetworks) {
        if (orgVdcNetworks == null) {
            orgVdcNetworks = new ArrayList<>();
        }

        // Working copy: matched entries are taken out of it, so the caller's list is left alone
        // and whatever remains afterwards is the set to add.
        List<VAppNetworkSettings.OrgVdcNetwork> newOrgVdcNetworks = new ArrayList<>(bridgeOrgVdcNetworks);
        Iterator<VappOrgVdcNetworkEntity> currentIterator = orgVdcNetworks.iterator();
        while (currentIterator.hasNext()) {
            VappOrgVdcNetworkEntity currentEntity = currentIterator.next();
            VAppNetworkSettings.OrgVdcNetwork newOrgVdcNetwork = null;
            Iterator<VAppNetworkSettings.OrgVdcNetwork> newIterator = newOrgVdcNetworks.iterator();
            while (newIterator.hasNext()) {
                VAppNetworkSettings.OrgVdcNetwork entry = newIterator.next();
                if (currentEntity.getNetworkId().equals(entry.id)) {
                    newOrgVdcNetwork = entry;
                    currentEntity.setNetworkName(newOrgVdcNetwork.name);
                    // Taking the entry out means it can match only one current entity. An extra
                    // incoming entry with the same id is added as a new entity.
                    newIterator.remove();
                    break;
                }
            }
            if (newOrgVdcNetwork == null) {
                // No incoming entry has this id, so orphan removal deletes the row.
                currentIterator.remove();
            }
        }

        for (VAppNetworkSettings.OrgVdcNetwork newNetwork : newOrgVdcNetworks) {
            orgVdcNetworks.add(new VappOrgVdcNetworkEntity(newNetwork, this));
        }

    }

    /**
     * Same algorithm as for org VDC networks, keyed by source network name. A null argument counts
     * as empty, so every current mapping is removed.
     */
    private void updateNetworkMappings(List<VAppNetworkSettings.VAppNetworkMapping> networkMappings) {
        if (this.networkMappings == null) {
            this.networkMappings = new ArrayList<>();
        }

        List<VAppNetworkSettings.VAppNetworkMapping> newNetworkMappings
                = new ArrayList<>(ObjectUtil.firstNonNull(networkMappings, Collections.emptyList()));
        Iterator<VAppNetworkMappingEntity> currentIterator = this.networkMappings.iterator();
        while (currentIterator.hasNext()) {
            VAppNetworkMappingEntity currentEntity = currentIterator.next();
            VAppNetworkSettings.VAppNetworkMapping newNetworkMapping = null;
            Iterator<VAppNetworkSettings.VAppNetworkMapping> newIterator = newNetworkMappings.iterator();
            while (newIterator.hasNext()) {
                VAppNetworkSettings.VAppNetworkMapping entry = newIterator.next();
                if (currentEntity.getSourceNetworkName().equals(entry.sourceNetworkName)) {
                    newNetworkMapping = entry;
                    // A matched mapping is updated in place through update, which keeps its id.
                    currentEntity.update(newNetworkMapping);
                    newIterator.remove();
                    break;
                }
            }
            if (newNetworkMapping == null) {
                currentIterator.remove();
            }
        }

        for (VAppNetworkSettings.VAppNetworkMapping newMapping : newNetworkMappings) {
            this.networkMappings.add(new VAppNetworkMappingEntity(newMapping, this));
        }
    }

    public VAppReplicationEntity getReplication() {
        return replication;
    }

    /**
     * The second and fifth arguments are fixed (true and "EXPLICIT") whatever was stored. Reading
     * getNetworkMappings here loads the lazy mappings.
     */
    public VAppNetworkSettings toNetworkSettings() {
        return new VAppNetworkSettings(
                getNetworkMappings().stream().map(entity -> entity.toNetworkMapping()).collect(Collectors.toList()),
                true,
                getOrgVdcNetworks().stream().map(entity -> entity.toOrgVdcNetwork()).collect(Collectors.toList()),
                bulkConnectVmNics,
                "EXPLICIT");
    }

    @Override
    public String toString() {
        // Prints only the parent's id, not the whole parent.
        return "VAppNetworkSettingsEntity{" +
                "id=" + id +
                ", type=" + type +
                ", bulkConnectVmNics=" + bulkConnectVmNics +
                ", orgVdcNetworks=" + orgVdcNetworks +
                ", networkMappings=" + networkMappings +
                ", replicationId=" + replication.getId() +
                '}';
    }

    /**
     * Saved by name in the type column. The parent keeps at most one settings entity of each type.
     */
    public enum FailoverType {
        FAILOVER, FAILOVER_TEST;
    }
}
