/*
 * Persists the network settings of one replicated VM: a failover type, a primary NIC index and a
 * list of per-NIC rows that this entity owns and loads eagerly. The API constructor copies a
 * VmNetworkSettings and creates one VmNicSettingsEntity per NIC, each pointing back here.
 * updateNetworkSettings merges a new VmNetworkSettings into the existing rows by NIC index.
 * toNetworkSettings converts the stored state back into the API form. Because of cascade and
 * orphan removal on nics, adding to or removing from the list is enough to insert or delete child
 * rows when the entity is flushed.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicSettings;

import java.util.ArrayList;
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

@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Table(name = "vmnetworksettings")
public class VmNetworkSettingsEntity {

   /**
    * Assigned from the vmnetworksettings_id_seq sequence at persist time; as a primitive int it
    * reads 0 before that.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmnetworksettings_seq_gen")
   @SequenceGenerator(name = "vmnetworksettings_seq_gen", sequenceName = "vmnetworksettings_id_seq")
   private int id;

   /**
    * Stored as the enum constant's name, so renaming a FailoverType constant leaves existing rows
    * unreadable.
    */
   @Enumerated(EnumType.STRING)
   private VAppNetworkSettingsEntity.FailoverType type;
   private Integer primaryNicIndex;

   @OneToMany(mappedBy = "networkSettings", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
   @OrderBy
   private List<VmNicSettingsEntity> nics;

   /**
    * Required (nullable = false), so it must be set before the entity is persisted.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_vm_replication"), nullable = false)
   private VmReplicationEntity replication;

   public VmNetworkSettingsEntity() {
   }

   /**
    * vmNetworkSettings.nics is streamed without a null check, so it must be a list, which may be
    * empty. Passing this to each child sets the owning side of the relation, so cascade persists
    * the children with the right foreign key.
    */
   public VmNetworkSettingsEntity(VAppNetworkSettingsEntity.FailoverType type,
                           VmNetworkSettings vmNetworkSettings,
                           VmReplicationEntity replication) {
      this.type = type;
      primaryNicIndex = vmNetworkSettings.primaryNicIndex;
      nics = vmNetworkSettings.nics.stream()
              .map(nic -> new VmNicSettingsEntity(nic, this))
              .collect(Collectors.toList());
      this.replication = replication;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public VAppNetworkSettingsEntity.FailoverType getType() {
      return type;
   }

   public void setType(VAppNetworkSettingsEntity.FailoverType type) {
      this.type = type;
   }

   public Integer getPrimaryNicIndex() {
      return primaryNicIndex;
   }

   public List<VmNicSettingsEntity> getNics() {
      return nics;
   }

   /**
    * Merges by nicIndex rather than replacing the list, so matched rows keep their ids. For
    * example, stored indices 0 and 1 with incoming 1 and 2 gives: 0 removed, 1 updated in place, 2
    * appended as a new row. type and replication are left unchanged.
    */
   public void updateNetworkSettings(VmNetworkSettings vmNetworkSettings) {
      primaryNicIndex = vmNetworkSettings.primaryNicIndex;
      // nics can still be null when the no-arg constructor was used and no list was set or loaded.
      if (nics == null) {
         nics = new ArrayList<>();
      }

      // This copy lets matched entries be removed without changing the caller's list.
      List<VmNicSettings> newNics = new ArrayList<>(vmNetworkSettings.nics);
      Iterator<VmNicSettingsEntity> currentIterator = nics.iterator();
      while(currentIterator.hasNext()) {
         VmNicSettingsEntity currentEntity = currentIterator.next();
         VmNicSettings newNic = null;
         Iterator<VmNicSettings> newIterator = newNics.iterator();
         while (newIterator.hasNext()) {
            VmNicSettings entry = newIterator.next();
            // Only the first incoming entry with the same index is taken. If the incoming list
            // holds the index twice, the second copy survives the loop and is added as an extra
            // row.
            if (currentEntity.getNicIndex() == entry.nicIndex) {
               newNic = entry;
               currentEntity.update(newNic);
               // Removing the match stops a later stored NIC from claiming the same entry, and
               // leaves only unmatched, truly new NICs for the final loop.
               newIterator.remove();
               break;
            }
         }
         // No incoming NIC has this index, so the row is dropped. The iterator's remove avoids a
         // ConcurrentModificationException, and orphanRemoval turns the removal into a delete.
         if (newNic == null) {
            currentIterator.remove();
         }
      }
      // The remaining entries had no stored counterpart; they are appended after the surviving
      // rows.
      for(VmNicSettings newNic : newNics) {
         nics.add(new VmNicSettingsEntity(newNic, this));
      }
   }

   public VmReplicationEntity getReplication() {
      return replication;
   }

   public void setReplication(VmReplicationEntity replication) {
      this.replication = replication;
   }

   /**
    * Requires nics to be non-null. The boolean and the "EXPLICIT" string are fixed values,
    * whatever was stored.
    */
   public VmNetworkSettings toNetworkSettings() {
      return new VmNetworkSettings(
              primaryNicIndex,
              nics.stream().map(VmNicSettingsEntity::toVmNicSettings).collect(Collectors.toList()),
              true,
              "EXPLICIT");
   }

   @Override
   public String toString() {
      // Dereferences replication, so it must not be null when this is called.
      return "VmNetworkSettingsEntity{" +
              "id=" + id +
              ", type=" + type +
              ", primaryNicIndex=" + primaryNicIndex +
              ", nics=" + nics +
              ", replicationId=" + replication.getId() +
              '}';
   }
}
