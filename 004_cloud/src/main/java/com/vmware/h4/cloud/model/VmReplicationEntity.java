/*
 * Stores one VM's replication record as a JPA entity and converts it into the VmReplication model.
 * The big constructor turns API objects (metadata, NICs, security tags, disks) into child entities
 * that each point back at this record. Later, the update methods reconcile those child sets
 * against new API input in place: they update matching children, drop the ones that are gone and
 * add the new ones. toVmReplication reads through the owning vApp replication and its source and
 * destination info, so the lazy associations it touches must be loadable when it runs.
 * resolveReplicationType works out the replication direction from which ends are peer sites.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.ReplicationSlaProfile;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SourceInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.peer.PeerEntity;
import com.vmware.h4.common.api.RecoveryState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows only one row per pair of vmId and sourceVimServerUuid, so the same
 * vmId may appear once under each source server. The lastUpdated column is indexed for lookups by
 * update time.
 */
@Entity
@Table(
    name = "vmreplication",
    indexes = {
      @Index(columnList = "lastUpdated", name = "vm_rep_last_updated_ix")
    },
    uniqueConstraints = {
        @UniqueConstraint(name = VmReplicationEntity.UK_VMREPLICATION_VMID,
                          columnNames = {"vmId", "sourceVimServerUuid"}),
    })
@Access(AccessType.FIELD)
public class VmReplicationEntity {

  // Public so other code can refer to the same constraint name that the table annotation declares.
  static public final String UK_VMREPLICATION_VMID = "uk_vmreplication_vmid";

  // Mapped through getId with property access (see the annotations there), while every other field
  // uses field access.
  private String id;

  private String managerReplicationId;

  private String owner;

  private String vmId;

  @Column(length = 256)
  private String vmName;

  @Column(length = 512)
  private String vmDescription;

  // Required join (nullable = false), so every row belongs to a vApp replication. It is lazy, so
  // toVmReplication and resolveReplicationType callers need it loadable when they follow it.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(foreignKey = @ForeignKey(name = "fk_vapp"), nullable = false)
  private VAppReplicationEntity vAppReplication;

  private String independentDiskVmMoref;

  private String rtVmId;

  private String sourceVmTemplateId;

  private String storageProfile;

  private UUID placementPolicy;

  private UUID sizingPolicy;

  private String sourceVimServerUuid;

  private String sourceVmMoref;

  private String vimServer;

  private String vimServerUuid;

  private String datastore;

  private String datastoreMoref;

  private String recoveredVmId;

  private String recoveredVmTemplateId;

  private String recoveredVmMoref;

  private String recoveredVmTemplateMoref;

  // Holds a RecoveryState constant name. The constructor writes recoveryState.name() and
  // toVmReplication reads it back with RecoveryState.valueOf, so any other string stored here
  // makes that conversion throw IllegalArgumentException.
  private String recoveryState;

  private String recoveredStorageProfile;

  // Set to the current time by the constructor and changed afterwards only through setLastUpdated.
  // None of the update methods here touch it. toVmReplication calls getTime on it, so it must not
  // be null at that point.
  private Date lastUpdated;

  // May be null. toVmReplication then reports -1 instead of a timestamp.
  private Date createdAt;

  private boolean isReversed;

  @Embedded
  private VmStartupInfoEntity startup;

  @Embedded
  private VmGuestCustomizationSettingsEntity vmGuestCustomizationSettings;

  // Loaded eagerly with the entity. It is null after the no-argument constructor until Hibernate
  // fills it or updateMetadata creates an empty set. Because of orphanRemoval, removing an element
  // from this set deletes its row on flush.
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.EAGER,
          orphanRemoval = true)
  @OrderBy
  private Set<VmMetadataEntity> metadata;

  private Integer primaryNicIndex;

  // Starts as an empty LinkedHashSet so a new entity can take NICs at once. With orphanRemoval,
  // removing an element in updateNics deletes its row.
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      orphanRemoval = true)
  @OrderBy
  private Set<VmNicDescriptorEntity> nics = new LinkedHashSet<>();

  // updateNetworkSettings keeps at most one entry per FailoverType here.
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      orphanRemoval = true)
  @OrderBy
  private Set<VmNetworkSettingsEntity> networkSettings = new LinkedHashSet<>();

  // Has no initializer. The constructor stores the caller's list as given, and setOvfSections
  // edits this list in place.
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      orphanRemoval = true)
  @OrderBy
  private List<VmOvfSectionEntity> ovfSections;

  // The constructor sets this to a fresh list, built from the tags or empty, which
  // setVmSecurityTags then fills in place.
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      orphanRemoval = true)
  @OrderBy
  private List<VmSecurityTagEntity> vmSecurityTags;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(foreignKey = @ForeignKey(name = "fk_sla_profile"))
  private SlaProfileEntity slaProfile;

  // Cascades only REMOVE: deleting this entity deletes its recovery step links, but persisting or
  // merging it does not cascade to them.
  @OneToMany(mappedBy = "vmReplication", cascade = CascadeType.REMOVE)
  private Set<RecoveryStepVmReplicationEntity> recoveryStepRelations;

  private boolean encryptedSourceVm;

  // updateGuestCustomization maintains this set by FailoverType, merging into an existing entry of
  // a type instead of adding a second one.
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
       orphanRemoval = true)
  private Set<VmGuestCustomizationEntity> guestCustomization = new LinkedHashSet<>();

  @Embedded
  private TemplateSettingsEntity templateSettings;

  // Eager, like metadata, so toVmReplication can stream disks without extra loading. It is set to
  // an empty set when the constructor gets null disks.
  @OneToMany(mappedBy = "vmReplication", cascade = CascadeType.ALL, fetch = FetchType.EAGER,
          orphanRemoval = true)
  private Set<ReplicationDiskEntity> disks;

  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
      orphanRemoval = true)
  @OrderBy
  private Set<VmRecoveredNicEntity> recoveredNics = new LinkedHashSet<>();

  private boolean useRtVm;

  public VmReplicationEntity() {
    //empty constructor is required by hibernate
  }

  // meta, nics and recoveryState are dereferenced without null checks, so callers must pass
  // non-null values for them. vmSecurityTags and disks may be null and become empty collections.
  public VmReplicationEntity(
      String id,
      String managerReplicationId,
      String owner,
      String vmId,
      String vmName,
      String vmDescription,
      VAppReplicationEntity vAppReplication,
      String datastore,
      String datastoreMoref,
      String independentDiskVmMoref,
      String rtVmId,
      String sourceVmTemplateId,
      String storageProfile,
      UUID placementPolicy,
      UUID sizingPolicy,
      String sourceVimServerUuid,
      String sourceVmMoref,
      String vimServer,
      String vimServerUuid,
      VmStartupInfoEntity startup,
      Map<String, MetadataValue> meta,
      String recoveredVmId,
      String recoveredVmTemplateId,
      String recoveredVmMoref,
      String recoveredVmTemplateMoref,
      RecoveryState recoveryState,
      String recoveredStorageProfile,
      boolean isReversed,
      VmGuestCustomizationSettingsEntity vmGuestCustomizationSettings,
      List<VmOvfSectionEntity> ovfSections,
      List<VmSecurityTag> vmSecurityTags,
      Integer primaryNicIndex,
      List<VmNicDescriptor> nics,
      Date createdAt,
      SlaProfileEntity slaProfile,
      boolean encryptedSourceVm,
      TemplateSettingsEntity templateSettings,
      List<ReplicationDiskInfo> disks,
      boolean useRtVm) {

    this.id = id;
    this.managerReplicationId = managerReplicationId;
    this.owner = owner;
    this.vmId = vmId;
    this.vmName = vmName;
    this.vmDescription = vmDescription;
    this.vAppReplication = vAppReplication;
    this.datastore = datastore;
    this.datastoreMoref = datastoreMoref;
    this.independentDiskVmMoref = independentDiskVmMoref;
    this.rtVmId = rtVmId;
    this.sourceVmTemplateId = sourceVmTemplateId;
    this.storageProfile = storageProfile;
    this.placementPolicy = placementPolicy;
    this.sizingPolicy = sizingPolicy;
    this.sourceVimServerUuid = sourceVimServerUuid;
    this.sourceVmMoref = sourceVmMoref;
    this.vimServer = vimServer;
    this.vimServerUuid = vimServerUuid;
    this.startup = startup;
    // Only the map's values are used; the keys are dropped, and each VmMetadataEntity takes its
    // key from the MetadataValue. Collectors.toSet gives an unordered set.
    this.metadata = meta
        .values()
        .stream()
        .map(metadata -> new VmMetadataEntity(metadata, this))
        .collect(Collectors.toSet());

    this.recoveredVmId = recoveredVmId;
    this.recoveredVmTemplateId = recoveredVmTemplateId;
    this.recoveredVmMoref = recoveredVmMoref;
    this.recoveredVmTemplateMoref = recoveredVmTemplateMoref;
    this.recoveryState = recoveryState.name();
    this.recoveredStorageProfile = recoveredStorageProfile;
    // Always stamped with the construction time; there is no parameter for it.
    this.lastUpdated = new Date();
    this.isReversed = isReversed;

    this.vmGuestCustomizationSettings = vmGuestCustomizationSettings;

    // Stored by reference with no conversion and no null replacement, unlike the tags and disks
    // below.
    this.ovfSections = ovfSections;
    // Each API tag is wrapped in an entity that points back to this record, so the cascade
    // persists it with the owner.
    this.vmSecurityTags = vmSecurityTags != null
            ? vmSecurityTags.stream()
                    .map(tag -> new VmSecurityTagEntity(tag, this)).collect(Collectors.toList())
            : new ArrayList<>();

    this.primaryNicIndex = primaryNicIndex;
    // Goes through Collectors.toSet first, so the order of insertion into the LinkedHashSet
    // follows that set's iteration and not the order of the input list.
    this.nics.addAll(nics
        .stream()
        .map(nic -> new VmNicDescriptorEntity(nic, this))
        .collect(Collectors.toSet())
    );
    this.createdAt = createdAt;
    this.slaProfile = slaProfile;
    this.encryptedSourceVm = encryptedSourceVm;

    this.templateSettings = templateSettings;

    // Copies each disk info's uuid, key, datastore, datastore moref, storage profile and
    // encryption flag into a child entity linked to this record. Null input gives an empty set.
    this.disks = disks != null
        ? disks.stream().map(d -> new ReplicationDiskEntity(d.uuid,
      d.diskKey,
      d.datastore,
      d.datastoreMoref,
      d.storageProfile,
      d.diskEncrypted,
      this)).collect(Collectors.toSet()) : Collections.emptySet();

    this.useRtVm = useRtVm;
  }

  // Property access on the id lets Hibernate read and write it through getId/setId.
  @Id
  @Access(AccessType.PROPERTY)
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getManagerReplicationId() {
    return managerReplicationId;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getVmId() {
    return vmId;
  }

  public String getVmName() {
    return vmName;
  }

  public String getVmDescription() {
    return vmDescription;
  }

  public VAppReplicationEntity getVAppReplication() {
    return vAppReplication;
  }

  public String getDatastore() {
    return datastore;
  }

  public String getDatastoreMoref() {
    return datastoreMoref;
  }

  public String getRtVmId() {
    return rtVmId;
  }

  public String getSourceVmTemplateId() {
    return sourceVmTemplateId;
  }

  public String getStorageProfile() {
    return storageProfile;
  }

  public UUID getPlacementPolicy() {
    return placementPolicy;
  }

  public UUID getSizingPolicy() {
    return sizingPolicy;
  }

  public String getSourceVimServerUuid() {
    return sourceVimServerUuid;
  }

  public String getSourceVmMoref() {
    return sourceVmMoref;
  }

  public String getVimServer() {
    return vimServer;
  }

  public String getRecoveredVmId() {
    return recoveredVmId;
  }

  public String getRecoveredVmTemplateId() {
    return recoveredVmTemplateId;
  }

  public String getRecoveredVmMoref() {
    return recoveredVmMoref;
  }

  public String getRecoveredVmTemplateMoref() {
    return recoveredVmTemplateMoref;
  }

  public String getRecoveryState() {
    return recoveryState;
  }

  public String getRecoveredStorageProfile() {
    return recoveredStorageProfile;
  }

  public void setRecoveredStorageProfile(String recoveredStorageProfile) {
    this.recoveredStorageProfile = recoveredStorageProfile;
  }

  public String getIndependentDiskVmMoref() {
    return independentDiskVmMoref;
  }

  public String getVimServerUuid() {
    return vimServerUuid;
  }

  public VmStartupInfoEntity getStartup() {
    return startup;
  }

  public VmGuestCustomizationSettingsEntity getVmGuestCustomizationSettings() {
    return vmGuestCustomizationSettings;
  }

  public Set<VmGuestCustomizationEntity> getGuestCustomization() {
    return guestCustomization;
  }

  public void setVmId(String vmId) {
    this.vmId = vmId;
  }

  public void setVmName(String vmName) {
    this.vmName = vmName;
  }

  public void setVmDescription(String vmDescription) {
    this.vmDescription = vmDescription;
  }

  public void setDatastore(String datastore) {
    this.datastore = datastore;
  }

  public void setDatastoreMoref(String datastoreMoref) {
    this.datastoreMoref = datastoreMoref;
  }

  public void setStorageProfile(String storageProfile) {
    this.storageProfile = storageProfile;
  }

  public void setSourceVimServerUuid(String sourceVimServerUuid) {
    this.sourceVimServerUuid = sourceVimServerUuid;
  }

  public void setVimServer(String vimServer) {
    this.vimServer = vimServer;
  }

  public void setManagerReplicationId(String managerReplicationId) {
    this.managerReplicationId = managerReplicationId;
  }

  public void setRecoveredVmTemplateId(String recoveredVmTemplateId) {
    this.recoveredVmTemplateId = recoveredVmTemplateId;
  }

  public void setRecoveredVmTemplateMoref(String recoveredVmTemplateMoref) {
    this.recoveredVmTemplateMoref = recoveredVmTemplateMoref;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public void setIndependentDiskVmMoref(String independentDiskVmMoref) {
    this.independentDiskVmMoref = independentDiskVmMoref;
  }

  public void setVimServerUuid(String vimServerUuid) {
    this.vimServerUuid = vimServerUuid;
  }

  public void setStartup(VmStartupInfoEntity startup) {
    this.startup = startup;
  }

  public void setPlacementPolicy(UUID placementPolicy) {
    this.placementPolicy = placementPolicy;
  }

  public void setSizingPolicy(UUID sizingPolicy) {
    this.sizingPolicy = sizingPolicy;
  }

  public void setVmGuestCustomizationSettings(
      VmGuestCustomizationSettingsEntity vmGuestCustomizationSettings) {
    this.vmGuestCustomizationSettings = vmGuestCustomizationSettings;
  }

  public void setRtVmId(String rtVmId) {
    this.rtVmId = rtVmId;
  }

  public void setSourceVmTemplateId(String sourceVmTemplateId) {
    this.sourceVmTemplateId = sourceVmTemplateId;
  }

  public Set<ReplicationDiskEntity> getDisks() {
    return disks;
  }

  public void setDisks(Set<ReplicationDiskEntity> disks) {
    this.disks = disks;
  }

  public Set<VmMetadataEntity> getMetadata() {
    return metadata;
  }

  public boolean isReversed() {
    return isReversed;
  }

  public Integer getPrimaryNicIndex() {
    return primaryNicIndex;
  }

  public void setPrimaryNicIndex(Integer primaryNicIndex) {
    this.primaryNicIndex = primaryNicIndex;
  }

  public Set<VmNicDescriptorEntity> getNics() {
    return nics;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  // Returns false when there are no template settings, so callers need no null check.
  public boolean isSourceTemplateOverwriteTracking() {
    return templateSettings != null && templateSettings.isSourceTemplateOverwriteTracking();
  }

  public TemplateSettingsEntity getTemplateSettings() {
    return templateSettings;
  }

  public void setTemplateSettings(TemplateSettingsEntity templateSettings) {
    this.templateSettings = templateSettings;
  }

  // Reconciles metadata by key. For example, with current keys {a, b} and new values [b, c]: b is
  // updated in place, a has no match and is removed (its row is orphaned and deleted), and c is
  // left over and added as a new entity. Matched entities keep their identity.
  public void updateMetadata(Collection<MetadataValue> metadataValues) {
    if (metadata == null) {
      metadata = new LinkedHashSet<>();
    }

    // Works on a copy so matched entries can be struck off without changing the caller's
    // collection. Whatever remains after the loop is the set of brand-new keys.
    List<MetadataValue> newMetadataValues = new ArrayList<>(metadataValues);
    Iterator<VmMetadataEntity> currentIterator = metadata.iterator();
    while (currentIterator.hasNext()) {
      final VmMetadataEntity currentEntity = currentIterator.next();
      MetadataValue newMetadataValue = null;
      Iterator<MetadataValue> newIterator = newMetadataValues.iterator();
      while (newIterator.hasNext()) {
        final MetadataValue entry = newIterator.next();

        // Compares keys with equals. The first new value with the same key wins, and any later
        // value with that key stays in the list and gets added as a separate entity.
        if (currentEntity.getMetadata().getKey().equals(entry.key)) {
          newMetadataValue = entry;
          currentEntity.update(entry);
          // Struck off so it is not added again as new in the loop below.
          newIterator.remove();
          break;
        }
      }

      if (newMetadataValue == null) {
        // current metadata is not part of new metadata list - remove it
        currentIterator.remove();
      }
    }

    // add new metadata
    for (MetadataValue newMetadata : newMetadataValues) {
      metadata.add(new VmMetadataEntity(newMetadata, this));
    }
  }

  // Same reconcile pattern as updateMetadata, keyed on NIC index. For example, current indices {0,
  // 1} and new descriptors with networkConnectionIndex [1, 2]: 1 is updated, 0 is removed, 2 is
  // added. The nics argument must be non-null because it is copied right away.
  public void updateNics(List<VmNicDescriptor> nics) {
    if (this.nics == null) {
      this.nics = new LinkedHashSet<>();
    }

    List<VmNicDescriptor> newNics = new ArrayList<>(nics);
    Iterator<VmNicDescriptorEntity> currentIterator = this.nics.iterator();
    while (currentIterator.hasNext()) {
      final VmNicDescriptorEntity currentEntity = currentIterator.next();
      VmNicDescriptor newNic = null;

      Iterator<VmNicDescriptor> newIterator = newNics.iterator();
      while (newIterator.hasNext()) {
        final VmNicDescriptor entry = newIterator.next();
        // Matches the stored NIC index against the descriptor's networkConnectionIndex; these are
        // the only fields used for pairing.
        if (currentEntity.getNicIndex() == entry.networkConnectionIndex) {
          newNic = entry;
          currentEntity.update(newNic);
          newIterator.remove();
          break;
        }
      }

      if (newNic == null) {
        // current nic is not part of new nic list - remove it
        currentIterator.remove();
      }
    }

    // add new nics
    for (VmNicDescriptor newNic : newNics) {
      this.nics.add(new VmNicDescriptorEntity(newNic, this));
    }
  }

  // Keeps at most one settings entity per failover type. A type with new settings updates its
  // existing entity or gets a new one. A type passed as null loses its entity. Entities of any
  // other type are left alone.
  public void updateNetworkSettings(VmNetworkSettings failoverVmNetworkSettings,
      VmNetworkSettings failoverTestVmNetworkSettings) {
    if (networkSettings == null) {
      networkSettings = new LinkedHashSet<>();
    }

    Iterator<VmNetworkSettingsEntity> currentIterator = networkSettings.iterator();
    while (currentIterator.hasNext()) {
      final VmNetworkSettingsEntity currentEntity = currentIterator.next();
      // Entities whose type is neither FAILOVER nor FAILOVER_TEST fall through both branches and
      // stay unchanged.
      if (currentEntity.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER) {
        if (failoverVmNetworkSettings == null) {
          currentIterator.remove();
          continue;
        }

        currentEntity.updateNetworkSettings(failoverVmNetworkSettings);
        // Nulling the parameter marks it as used. A second FAILOVER entity met later then takes
        // the removal branch, and no new entity is added after the loop.
        failoverVmNetworkSettings = null;
      } else if (currentEntity.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST) {
        if (failoverTestVmNetworkSettings == null) {
          currentIterator.remove();
          continue;
        }

        currentEntity.updateNetworkSettings(failoverTestVmNetworkSettings);
        failoverTestVmNetworkSettings = null;
      }
    }

    // Still non-null here only if no existing entity of this type consumed it, so a new one is
    // created.
    if (failoverVmNetworkSettings != null) {
      networkSettings.add(new VmNetworkSettingsEntity(VAppNetworkSettingsEntity.FailoverType.FAILOVER,
          failoverVmNetworkSettings, this));
    }
    if (failoverTestVmNetworkSettings != null) {
      networkSettings.add(
          new VmNetworkSettingsEntity(VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST,
              failoverTestVmNetworkSettings, this));
    }
  }

  // guestCustomizationSettings must be non-null. For each failover type: settings present plus an
  // existing entry means merge into it; settings present and no entry means add one; settings null
  // means remove any existing entry of that type.
  public void updateGuestCustomization(
      VmReplicationGuestCustomizationSettings guestCustomizationSettings) {

    // findAny returns one matching entry if several exist; only that one is merged or removed.
    Optional<VmGuestCustomizationEntity> failoverEntity = guestCustomization.stream()
        .filter(gc -> gc.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER).findAny();
    if (guestCustomizationSettings.failoverSettings != null) {
      if (failoverEntity.isPresent()) {
        failoverEntity.get().mergeSettings(guestCustomizationSettings.failoverSettings);
      } else {
        guestCustomization.add(new VmGuestCustomizationEntity(
            VAppNetworkSettingsEntity.FailoverType.FAILOVER,
            guestCustomizationSettings.failoverSettings, this));
      }
    } else {
      if (failoverEntity.isPresent()) {
        guestCustomization.remove(failoverEntity.get());
      }
    }

    // Looked up after the failover branch has run. The filters pick different types, so the
    // earlier add or remove does not change what is found here.
    Optional<VmGuestCustomizationEntity> testEntity = guestCustomization.stream()
        .filter(gc -> gc.getType() == VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)
        .findAny();
    if (guestCustomizationSettings.failoverTestSettings != null) {
      if (testEntity.isPresent()) {
        testEntity.get().mergeSettings(guestCustomizationSettings.failoverTestSettings);
      } else {
        guestCustomization.add(new VmGuestCustomizationEntity(
            VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST,
            guestCustomizationSettings.failoverTestSettings, this));
      }
    } else {
      if (testEntity.isPresent()) {
        guestCustomization.remove(testEntity.get());
      }
    }
  }

  public Set<VmNetworkSettingsEntity> getNetworkSettings() {
    return networkSettings;
  }

  public List<VmOvfSectionEntity> getOvfSections() {
    return ovfSections;
  }

  // Replaces the list contents in place and keeps the same list instance. Null is treated as an
  // empty list, which clears the sections.
  public void setOvfSections(List<VmOvfSectionEntity> ovfSections) {
    if (ovfSections == null) {
      ovfSections = new ArrayList<>();
    }

    this.ovfSections.clear();
    this.ovfSections.addAll(ovfSections);
  }

  public List<VmSecurityTagEntity> getVmSecurityTags() {
    return vmSecurityTags;
  }

  // Same in-place replacement as setOvfSections; null clears the tags.
  public void setVmSecurityTags(List<VmSecurityTagEntity> vmSecurityTags) {
    if (vmSecurityTags == null) {
      vmSecurityTags = new ArrayList<>();
    }

    this.vmSecurityTags.clear();
    this.vmSecurityTags.addAll(vmSecurityTags);
  }

  public SlaProfileEntity getSlaProfile() {
    return slaProfile;
  }

  public void setSlaProfile(SlaProfileEntity slaProfile) {
    this.slaProfile = slaProfile;
  }

  public boolean isUseRtVm() {
    return useRtVm;
  }

  public void setUseRtVm(boolean useRtVm) {
    this.useRtVm = useRtVm;
  }

  public Set<VmRecoveredNicEntity> getRecoveredNics() {
    return recoveredNics;
  }

  public void setRecoveredNics(Set<VmRecoveredNicEntity> recoveredNics) {
    this.recoveredNics = recoveredNics;
  }

  // Builds the API model. It reads the source and destination info and the vApp name through the
  // owning vApp replication. The metadata map is keyed by each entity's key, and Collectors.toMap
  // throws IllegalStateException if two entities share a key. startup and lastUpdated must be
  // non-null. A null createdAt becomes -1.
  public VmReplication toVmReplication() {
    SourceVAppInfoEntity sourceVAppEntity = vAppReplication.getSourceVAppInfoEntity();
    DestinationVAppInfoEntity destinationVAppEntity = vAppReplication.getDestinationVAppInfoEntity();

    SourceInfo vappSourceInfo = sourceVAppEntity.toSourceInfo();
    String vappName = vAppReplication.getvAppDescriptorEntity().getName();
    // Copies the vApp-level source info field by field. The vApp name comes from the vApp
    // descriptor, not from the source info.
    VmSourceInfo sourceInfo = new VmSourceInfo(vappSourceInfo.site,
                                               vappSourceInfo.org,
                                               vappSourceInfo.vdcId,
                                               vappSourceInfo.vdcName,
                                               vappSourceInfo.vappId,
                                               vappName,
                                               vappSourceInfo.isTemplate,
                                               vappSourceInfo.sourceCatalogId,
                                               vappSourceInfo.sourceCatalogName);

    // Disks are eager, so this stream works on the already loaded set.
    List<ReplicationDiskInfo> replicationDisks = disks.stream()
        .map(ReplicationDiskEntity::toReplicationDiskInfo)
        .collect(Collectors.toList());

    // Guest customization settings, when present, are tagged with resolution type "SOURCE".
    // Security tags fall back to an empty list, and the SLA profile is reduced to its id and
    // display name.
    return new VmReplication(this.id,
                             this.managerReplicationId,
                             this.owner,
                             this.vmId,
                             this.vmName,
                             this.vmDescription,
                             this.vAppReplication.getId(),
                             this.startup.toStartupInfo(),
                             this.getMetadata().stream().collect(
                               Collectors.toMap(e -> e.getMetadata().getKey(),
                                     e -> e.toMetadataValue())),
                             this.datastore,
                             this.datastoreMoref,
                             this.independentDiskVmMoref,
                             this.rtVmId,
                             this.storageProfile,
                             this.placementPolicy,
                             this.sizingPolicy,
                             this.sourceVimServerUuid,
                             this.sourceVmMoref,
                             this.vimServer,
                             this.vimServerUuid,
                             this.recoveredVmId,
                             this.recoveredVmMoref,
                             RecoveryState.valueOf(this.recoveryState),
                             this.recoveredStorageProfile,
                             sourceInfo,
                             destinationVAppEntity.toDestinationInfo(),
                             this.lastUpdated.getTime(),
                             this.isReversed,
                             this.vAppReplication.getMigration(),
                             this.vmGuestCustomizationSettings != null
                               ? this.vmGuestCustomizationSettings
                                     .toVmGuestCustomizationSettings()
                                     .withResolutionType("SOURCE")
                               : null,
                             this.ovfSections
                               .stream()
                               .map(VmOvfSectionEntity::toVmOvfSection)
                               .collect(Collectors.toList()),
                             this.vmSecurityTags != null ? this.vmSecurityTags
                                                           .stream()
                                                           .map(VmSecurityTagEntity::getVmSecurityTag)
                                                           .collect(Collectors.toList()) : new ArrayList<>(),
                             this.primaryNicIndex,
                             this.getNics()
                               .stream()
                               .map(VmNicDescriptorEntity::toVmNicDescriptor)
                               .collect(Collectors.toList()),
                             this.createdAt == null ? -1 : this.createdAt.getTime(),
                             resolveReplicationType(sourceVAppEntity, destinationVAppEntity),
                             slaProfile != null ? new ReplicationSlaProfile(slaProfile.getId(),
                                                                            slaProfile.getDisplayName()) : null,
                             encryptedSourceVm,
                             vAppReplication.getDataEngine(),
                             sourceVmTemplateId,
                             recoveredVmTemplateId,
                             destinationVAppEntity.getRecoveredVAppTemplateId(),
                             destinationVAppEntity.getCatalogId(),
                             destinationVAppEntity.getCatalogName(),
                             templateSettings != null ? templateSettings.toTemplateSettings() : null,
                             replicationDisks,
                             useRtVm);
  }

  // Derives the direction from which ends are peer sites. Source is a peer and destination is a
  // peer gives C2C. Source is a peer and destination is not gives C2V. Any source that is not a
  // peer gives V2C, whatever the destination is.
  public static VmReplication.ReplicationType resolveReplicationType(SourceVAppInfoEntity source,
                                                              DestinationVAppInfoEntity dest) {
    if (source.getSourceSite() instanceof PeerEntity) {
      return dest.getDestinationSite() instanceof PeerEntity ? VmReplication.ReplicationType.C2C : VmReplication.ReplicationType.C2V;
    } else {
      return VmReplication.ReplicationType.V2C;
    }
  }

  // Prints scalar fields and embedded values only. It leaves out the child collections, the SLA
  // profile and the vApp replication, so calling it does not follow those associations.
  @Override
  public String toString() {
    return "VmReplicationEntity{"
        + "id='" + id + '\''
        + ", managerReplicationId='" + managerReplicationId + '\''
        + ", owner='" + owner + '\''
        + ", vmId='" + vmId + '\''
        + ", vmName='" + vmName + '\''
        + ", vmDescription='" + vmDescription + '\''
        + ", independentDiskVmMoref='" + independentDiskVmMoref + '\''
        + ", storageProfile='" + storageProfile + '\''
        + ", placementPolicy='" + placementPolicy + '\''
        + ", sizingPolicy='" + sizingPolicy + '\''
        + ", sourceVimServerUuid='" + sourceVimServerUuid + '\''
        + ", sourceVmMoref='" + sourceVmMoref + '\''
        + ", vimServer='" + vimServer + '\''
        + ", vimServerUuid='" + vimServerUuid + '\''
        + ", datastore='" + datastore + '\''
        + ", datastoreMoref='" + datastoreMoref + '\''
        + ", recoveredVmId='" + recoveredVmId + '\''
        + ", recoveredVmTemplateId='" + recoveredVmTemplateId + '\''
        + ", recoveredVmMoref='" + recoveredVmMoref + '\''
        + ", recoveredVmTemplateMoref='" + recoveredVmTemplateMoref + '\''
        + ", recoveredStorageProfile='" + recoveredStorageProfile + '\''
        + ", recoveryState='" + recoveryState + '\''
        + ", lastUpdated=" + lastUpdated
        + "', createdAt=" + createdAt
        + "', isReversed=" + isReversed
        + "', startup=" + startup
        + "', vmGuestCustomizationSettings=" + vmGuestCustomizationSettings
        + "', primaryNicIndex=" + primaryNicIndex
        + "', encryptedSourceVm=" + encryptedSourceVm
        + "', templateSettings=" + templateSettings
        + "'}";
   }
}
