/*
 * Embeddable placement for a failover or failover test: VM folder, resource pool, host, default
 * network, per-device network mappings and recovery storage settings. Device mappings are kept in
 * one text column as a flat comma-separated list of key and network pairs.
 * setNetworkMappings(List) writes that list and getDeviceNetworkMappings parses it back. The two
 * to* methods build API objects from these parts, and the test variant leaves out storage
 * settings.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.replication.destination.DeviceNetworkMapping;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Embeddable;

import org.apache.commons.lang.StringUtils;

@Embeddable
public class FailoverPlacementEntity {

   private String vmFolder;

   private String resourcePool;

   private String host;

   private String defaultNetwork;

   /**
    * Serialized form is "key,networkId,key,networkId,..." with no escaping. A network id that
    * contains a comma breaks the pairing when the value is read back.
    */
   private String networkMappings;

   private String datastoreId;

   private String storageProfileId;


   public FailoverPlacementEntity(String vmFolder,
                                  String resourcePool,
                                  String host,
                                  String defaultNetwork,
                                  List<DeviceNetworkMapping> deviceNetworkMappings,
                                  String datastoreId,
                                  String storageProfileId) {
      this.vmFolder = vmFolder;
      this.resourcePool = resourcePool;
      this.host = host;
      this.defaultNetwork = defaultNetwork;
      // A null list leaves the column null. An empty list is stored as "", and both read back as
      // an empty list.
      if(deviceNetworkMappings!=null) {
         setNetworkMappings(deviceNetworkMappings);
      }
      this.datastoreId = datastoreId;
      this.storageProfileId = storageProfileId;
   }


   public FailoverPlacementEntity() {
   }


   public String getVmFolder() {
      return vmFolder;
   }


   public void setVmFolder(String vmFolder) {
      this.vmFolder = vmFolder;
   }


   public String getResourcePool() {
      return resourcePool;
   }


   public void setResourcePool(String resourcePool) {
      this.resourcePool = resourcePool;
   }


   public String getHost() {
      return host;
   }


   public void setHost(String host) {
      this.host = host;
   }


   public String getDefaultNetwork() {
      return defaultNetwork;
   }


   public void setDefaultNetwork(String defaultNetwork) {
      this.defaultNetwork = defaultNetwork;
   }


   public String getNetworkMappings() {
      return networkMappings;
   }


   public void setNetworkMappings(String networkMappings) {
      this.networkMappings = networkMappings;
   }


   /**
    * Example: mappings (4000, "net-a") and (4001, null) become "4000,net-a,4001,"; trimToEmpty
    * turns a null network id into an empty string so the slot is kept.
    */
   public void setNetworkMappings(List<DeviceNetworkMapping> networkMappings){
      List<CharSequence> networkMappingsStrings = networkMappings.stream().map(d -> d.key + ","
          + StringUtils.trimToEmpty(d.networkId)).collect(Collectors.toList());
      this.networkMappings = String.join(",", networkMappingsStrings);
   }


   public String getDatastoreId() {
      return datastoreId;
   }


   public void setDatastoreId(String datastoreId) {
      this.datastoreId = datastoreId;
   }


   public String getStorageProfileId() {
      return storageProfileId;
   }


   public void setStorageProfileId(String storageProfileId) {
      this.storageProfileId = storageProfileId;
   }


   /**
    * All or nothing: a blank value, an odd number of parts, or any key that is not an integer
    * yields an empty list rather than a partial one. split with limit -1 keeps trailing empty
    * parts, so "4000,net-a,4001," parses into two pairs, and trimToNull turns the empty network
    * back into null.
    */
   public List<DeviceNetworkMapping> getDeviceNetworkMappings() {
      if (StringUtils.isBlank(networkMappings)) {
         return Collections.emptyList();
      }
      List<DeviceNetworkMapping> result = new ArrayList<>();
      String[] networkMappingsStrings = networkMappings.split(",", -1);
      if (networkMappingsStrings.length % 2 != 0) {
         return Collections.emptyList();
      }

      for(int i = 0; i < networkMappingsStrings.length; i+=2) {
         try {
            result.add(
                new DeviceNetworkMapping(
                    Integer.parseInt(networkMappingsStrings[i]),
                    StringUtils.trimToNull(networkMappingsStrings[i + 1]),
                    null));
         } catch(Exception e) {
            return Collections.emptyList();
         }
      }

      return result;
   }


   public FailoverPlacement toFailoverPlacement() {
      // Storage settings are left out only when both the datastore and the storage profile are
      // null; if either is set, both are passed through.
      RecoveryStorageProfileSettings recoveryStorageProfileSettings = (datastoreId == null && storageProfileId == null) ?
          null : new RecoveryStorageProfileSettings(datastoreId, null, storageProfileId, null);
      return new FailoverPlacement(
          getVmFolder(),
          null,
          getResourcePool(),
          null,
          getHost(),
          null,
          new NetworkMappings(
              defaultNetwork,
              null,
              getDeviceNetworkMappings()),
          recoveryStorageProfileSettings);
   }


   /**
    * Same as toFailoverPlacement but without recovery storage settings, so the datastore and
    * storage profile of a test placement are not carried into the result.
    */
   public FailoverTestPlacement toFailoverTestPlacement() {
      return new FailoverTestPlacement(
          getVmFolder(),
          null,
          getResourcePool(),
          null,
          getHost(),
          null,
          new NetworkMappings(
              defaultNetwork,
              null,
              getDeviceNetworkMappings()));
   }


   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FailoverPlacementEntity that = (FailoverPlacementEntity) o;
      // Mappings are compared in their serialized text form, so the same pairs in a different
      // order make two placements unequal.
      return Objects.equals(vmFolder, that.vmFolder) &&
          Objects.equals(resourcePool, that.resourcePool) &&
          Objects.equals(host, that.host) &&
          Objects.equals(defaultNetwork, that.defaultNetwork) &&
          Objects.equals(networkMappings, that.networkMappings) &&
          Objects.equals(datastoreId, that.datastoreId) &&
          Objects.equals(storageProfileId, that.storageProfileId);
   }


   @Override
   public int hashCode() {
      return Objects.hash(vmFolder, resourcePool, host, defaultNetwork, networkMappings, datastoreId, storageProfileId);
   }
}
