/*
 * Rewires a VM's NICs to target networks and marks them to start connected. mapNetworks reads the
 * VM hardware over a monitoring connection and builds one edit spec per selected NIC. It submits
 * them in a single reconfigure task and waits for it, passing jobExecution::touch as a callback.
 * Each NIC's network is taken from the per-device-key mappings, or else from the default network.
 * The backing type is chosen from the prefix of the network's managed object id.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class NetworkMapper {
   public static final String DV_PORTGROUP_MO_ID_PREFIX = "dvportgroup-";
   public static final String OPAQUE_MO_ID_PREFIX = "network-o";

   private static final Logger log = LoggerFactory.getLogger(NetworkMapper.class);

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected MonitorBackedTaskHelper taskHelper;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   public void mapNetworks(NetworkMappings mappings, ManagedObjectReference vmRef, UUID managerId,
         String vcId, JobExecution<?> jobExecution) {
      log.debug("Configuring network(s) for VM {}/{}, network mappings: {}", vcId, vmRef.getValue(),
            mappings);
      // With no default network and no explicit mappings there is nothing to change, so no
      // connection is opened.
      boolean hasDefaultNetwork = StringUtils.hasText(mappings.defaultNetwork);
      if (!hasDefaultNetwork && mappings.mappings.isEmpty())
         return;

      Map<Integer, String> networkMap = new HashMap<>();
      // Mappings with a null network id are dropped. A later mapping for the same device key
      // overwrites an earlier one.
      mappings.mappings.stream().filter(dm -> dm.networkId != null)
            .forEach(dm -> networkMap.put(dm.key, dm.networkId));
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
         ConfigInfo config = vm.getConfig();
         // Missing hardware info ends the call with only a warning, not an exception.
         if (config == null || config.getHardware() == null || config.getHardware().getDevice() == null) {
            log.warn("Unable to determine virtual hardware for VM {}/{}", vcId, vmRef.getValue());
            return;
         }

         // An unmapped NIC is edited only when a default exists. For example, with default
         // "network-1" and map {4000: "dvportgroup-10"}, NIC 4000 gets the portgroup and NIC 4001
         // gets network-1. Without the default, NIC 4001 is left out.
         VirtualDeviceSpec[] deviceChange = Arrays.stream(config.getHardware().getDevice())
               .filter(device -> device instanceof VirtualEthernetCard)
               .filter(device -> hasDefaultNetwork || networkMap.containsKey(device.getKey()))
               .map(device -> (VirtualEthernetCard) device)
               .map(nic -> connectNic(vcConn, nic, mappings.defaultNetwork, networkMap))
               .filter(nic -> nic != null)
               .map(nic -> new VirtualDeviceSpec(VirtualDeviceSpec.Operation.edit, null, nic, null, null, null))
               .toArray(size -> new VirtualDeviceSpec[size]);
         // No matching NICs means no reconfigure task is issued.
         if (deviceChange.length == 0)
            return;

         ConfigSpec reconfigSpec = new ConfigSpec();
         reconfigSpec.setDeviceChange(deviceChange);
         ManagedObjectReference taskRef = vm.reconfigure(reconfigSpec);
         // A task failure is logged and rethrown after conversion by exceptionConverter.
         taskHelper.awaitSuccess(taskRef, vcConn.getSettings(), e -> {
            log.info("Failed to map networks", e);
            throw exceptionConverter.convert(e);
         }, jobExecution::touch);
      } catch (Exception e) {
         // Any other failure, including stub lookups during backing creation, is logged and
         // converted the same way.
         log.info("Failed to map networks", e);
         throw exceptionConverter.convert(e);
      }
   }

   /**
    * Mutates and returns the given NIC. Connect info is created with guest control allowed only
    * when absent; existing info keeps its own guest-control setting.
    */
   protected static VirtualEthernetCard connectNic(VcConnection vcConn,
         VirtualEthernetCard nic, String defaultNetworkId, Map<Integer, String> networkMap) {
      if (nic.getConnectable() == null) {
         nic.setConnectable(new VirtualDevice.ConnectInfo());
         nic.getConnectable().setAllowGuestControl(true);
      }

      nic.getConnectable().setStartConnected(true);
      VirtualDevice.BackingInfo networkBackingInfo =
            createNetworkBackingInfo(vcConn, nic.getKey(), defaultNetworkId, networkMap);
      nic.setBacking(networkBackingInfo);
      return nic;
   }

   protected static VirtualDevice.BackingInfo createNetworkBackingInfo(VcConnection vcConn,
         Integer nicKey, String defaultNetworkId, Map<Integer, String> networkMap) {
      // An explicit mapping wins over the default. The filter in mapNetworks ensures that either
      // the key is mapped or a default with text exists.
      String networkId = networkMap.getOrDefault(nicKey, defaultNetworkId);
      return createNetworkBackingInfo(vcConn, networkId);
   }

   public static VirtualDevice.BackingInfo createNetworkBackingInfo(VcConnection vcConn, String networkId) {
      // A distributed portgroup is addressed through a port connection. This needs the portgroup
      // key plus the UUID of its switch, which costs two extra stub lookups.
      if (networkId.startsWith(DV_PORTGROUP_MO_ID_PREFIX)) {
         DistributedVirtualPortgroup dvPortGroup = vcConn.createStub(DistributedVirtualPortgroup.class,
               networkId);
         String dvPortGroupKey = dvPortGroup.getKey();

         ManagedObjectReference dvsMoRef =
               dvPortGroup.getConfig().getDistributedVirtualSwitch();
         DistributedVirtualSwitch dvs = vcConn.createStub(DistributedVirtualSwitch.class, dvsMoRef);
         String dvsUuid = dvs.getUuid();

         PortConnection dvPortConnection = new PortConnection();
         dvPortConnection.setSwitchUuid(dvsUuid);
         dvPortConnection.setPortgroupKey(dvPortGroupKey);

         VirtualEthernetCard.DistributedVirtualPortBackingInfo backing = new VirtualEthernetCard.DistributedVirtualPortBackingInfo();
         backing.setPort(dvPortConnection);

         return backing;
      }

      if (networkId.startsWith(OPAQUE_MO_ID_PREFIX)) {
         OpaqueNetwork opaqueNetwork = vcConn.createStub(OpaqueNetwork.class, networkId);
         // An opaque network is addressed by the id and type from its summary, not by name.
         OpaqueNetwork.Summary summary = (OpaqueNetwork.Summary) opaqueNetwork.getSummary();
         VirtualEthernetCard.OpaqueNetworkBackingInfo backing = new VirtualEthernetCard.OpaqueNetworkBackingInfo();
         backing.setOpaqueNetworkId(summary.getOpaqueNetworkId());
         backing.setOpaqueNetworkType(summary.getOpaqueNetworkType());
         return backing;
      }

      // Default case, network backing info is by name
      Network network = vcConn.createStub(Network.class, networkId);
      VirtualEthernetCard.NetworkBackingInfo backing = new VirtualEthernetCard.NetworkBackingInfo();
      backing.setDeviceName(network.getName());
      return backing;
   }
}
