/*
 * Holds the vApp description kept with a replication: name, description, flags, metadata and
 * per-network settings. It is filled from the API's VappDescriptor and turned back into one by
 * toVappDescriptor. Metadata and networks are child entity lists mapped by their "replication"
 * field. The two update methods reconcile these lists in place rather than rebuilding them, so
 * orphanRemoval deletes dropped children and matched children keep their rows. getNetworkMappings
 * reads each network's stored destination network back out.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Embeddable
public class VAppDescriptorEntity {

  @Column(length = 256)
  private String name;

  @Column(length = 512)
  private String description;

  /**
   * Loaded eagerly and cascaded, so removing an entry from this list and flushing deletes its row
   * through orphanRemoval.
   */
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @OrderBy()
  private List<VappMetadataEntity> metadata;

  /**
   * Lazy, so reading it through getNetworks, toVappDescriptor or getNetworkMappings needs an open
   * persistence context once loaded from the database.
   */
  @OneToMany(mappedBy = "replication", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @OrderBy()
  private List<VAppNetworkDescriptorEntity> networks;

  private Boolean enabledTemplateCustomization;

  private Boolean isGolden;

  private String sourceCatalogItemId;

  public VAppDescriptorEntity() {
  }

  /**
   * autoResolvedNetworkMappings must be non-null, but it may lack a network's name; the child then
   * stores null destination fields.
   */
  public VAppDescriptorEntity(VappDescriptor vAppDescriptor,
                              Map<String, VAppNetworkSettings.OrgVdcNetwork> autoResolvedNetworkMappings, VAppReplicationEntity replication) {
    this.name = vAppDescriptor.name;
    this.description = vAppDescriptor.description;


    // Only the metadata map's values are kept, in the map's iteration order; each entity carries
    // its own key and a back-reference to the replication. A null metadata map throws here, unlike
    // networks below.
    this.metadata = vAppDescriptor.metadata.values().stream()
        .map(metadata -> new VappMetadataEntity(metadata, replication))
        .collect(Collectors.toList());

    // A missing network list becomes an empty list, so this field is never null after this
    // constructor.
    this.networks = ObjectUtil.firstNonNull(vAppDescriptor.networks, new ArrayList<VAppNetworkDescriptor>())
        .stream()
        .map(network -> new VAppNetworkDescriptorEntity(network, autoResolvedNetworkMappings.get(network.name), replication))
        .collect(Collectors.toList());

    this.enabledTemplateCustomization = vAppDescriptor.enabledTemplateCustomization;
    this.isGolden = vAppDescriptor.isGolden;
    this.sourceCatalogItemId = vAppDescriptor.sourceCatalogItemId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public List<VappMetadataEntity> getMetadata() {
    return metadata;
  }

  public List<VAppNetworkDescriptorEntity> getNetworks() {
    return networks;
  }

  public Boolean isEnabledTemplateCustomization() {
    return enabledTemplateCustomization;
  }

  public Boolean isGolden() {
    return isGolden;
  }

  public String getSourceCatalogItemId() {
    return sourceCatalogItemId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEnabledTemplateCustomization(Boolean enabledTemplateCustomization) {
    this.enabledTemplateCustomization = enabledTemplateCustomization;
  }

  public void setIsGolden(Boolean isGolden) {
    this.isGolden = isGolden;
  }

  public void setSourceCatalogItemId(String sourceCatalogItemId) {
    this.sourceCatalogItemId = sourceCatalogItemId;
  }

  public VappDescriptor toVappDescriptor() {
    return new VappDescriptor(
        name,
        description,
        getMetadata().stream().collect(Collectors.toMap(e -> e.getMetadata().getKey(), e -> e.toMetadataValue())),
        getNetworks().stream().map(entity -> entity.toNetworkDescriptor()).collect(Collectors.toList()),
        enabledTemplateCustomization,
        isGolden,
        sourceCatalogItemId
    );
  }

  /**
   * Reconciles by key: a matched entity is updated in place, an unmatched existing one is removed,
   * and leftover incoming values are appended. For example, current keys [a, b] and incoming [b,
   * c] give [b (updated), c (new)].
   */
  public void updateMetadata(Collection<MetadataValue> metadataValues, VAppReplicationEntity replication) {
    // An instance from the no-arg constructor has no list yet.
    if (metadata == null) {
      metadata = new ArrayList<>();
    }

    // Working copy, so matched values can be consumed without changing the caller's collection.
    // Each one removed here is not added again as new below.
    List<MetadataValue> newMetadataValues = new ArrayList<>(metadataValues);

    Iterator<VappMetadataEntity> currentIterator = metadata.iterator();
    while (currentIterator.hasNext()) {
      VappMetadataEntity currentEntity = currentIterator.next();

      MetadataValue newMetadataValue = null;
      Iterator<MetadataValue> newIterator = newMetadataValues.iterator();
      while (newIterator.hasNext()) {
        MetadataValue entry = newIterator.next();

        // Only the first matching incoming value is taken for each entity. A second incoming value
        // with the same key stays in the copy and is appended as a separate entity.
        if (currentEntity.getMetadata().getKey().equals(entry.key)) {
          newMetadataValue = entry;

          currentEntity.update(entry);
          newIterator.remove();
          break;
        }
      }

      // The entry was not found - delete it
      if (newMetadataValue == null) {
        currentIterator.remove();
      }
    }

    for (MetadataValue newMetadata : newMetadataValues) {
      metadata.add(new VappMetadataEntity(newMetadata, replication));
    }
  }

  /**
   * Maps each network name to its stored destination network, in list order. The value is null
   * when no destination id is stored, even if a name is. For duplicate names, the later network
   * wins.
   */
  public Map<String, VAppNetworkSettings.OrgVdcNetwork> getNetworkMappings() {
    HashMap<String, VAppNetworkSettings.OrgVdcNetwork> mapping = new LinkedHashMap<>();

    getNetworks().stream().forEach(net -> mapping.put(net.getName(), net.getDestParentId() != null ? new VAppNetworkSettings.OrgVdcNetwork(net.getDestParentId(), net.getDestParentName()) : null));

    return mapping;
  }

  /**
   * Same reconcile-by-key scheme as updateMetadata, keyed on network name. Each matched or new
   * network gets its destination network from autoResolvedNetworkMappings, or null if the name is
   * absent.
   */
  public void updateVAppNetworkDescriptors(List<VAppNetworkDescriptor> networks,
                                           Map<String, VAppNetworkSettings.OrgVdcNetwork> autoResolvedNetworkMappings,
                                           VAppReplicationEntity replication) {
    if (this.networks == null) {
      this.networks = new ArrayList<>();
    }

    List<VAppNetworkDescriptor> newNetworks = new ArrayList<>(networks);

    Iterator<VAppNetworkDescriptorEntity> currentIterator = this.networks.iterator();
    while (currentIterator.hasNext()) {
      VAppNetworkDescriptorEntity currentEntity = currentIterator.next();
      VAppNetworkDescriptor newNetwork = null;
      Iterator<VAppNetworkDescriptor> newIterator = newNetworks.iterator();
      while (newIterator.hasNext()) {
        VAppNetworkDescriptor entry = newIterator.next();

        if (currentEntity.getName().equals(entry.name)) {
          newNetwork = entry;

          // Updates the existing row rather than replacing it, so its id and its unique (name,
          // replication_id) row stay the same.
          currentEntity.update(entry, autoResolvedNetworkMappings.get(entry.name), replication);
          newIterator.remove();
          break;
        }
      }

      // The entry was not found - delete it
      if (newNetwork == null) {
        currentIterator.remove();
      }
    }

    for (VAppNetworkDescriptor newNetwork : newNetworks) {
      this.networks.add(new VAppNetworkDescriptorEntity(
          newNetwork, autoResolvedNetworkMappings.get(newNetwork.name), replication));
    }
  }
}
