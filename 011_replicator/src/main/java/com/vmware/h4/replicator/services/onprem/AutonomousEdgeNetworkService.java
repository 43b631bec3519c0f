/*
 * Manages an autonomous edge's networking from two sides. On the vCenter side it reads and
 * rewrites the edge VM's network adapters. On the edge side it manages the uplink router port and
 * the default route through the edge's own client. Each call loads the edge record from
 * AutonomousEdgeRepo by id. The vCenter paths then open a connection, stub the edge VM and address
 * adapters by fixed device keys, while the edge paths acquire an AutonomousEdgeClient and find the
 * port and route by fixed display names. Chosen networks are checked against the networks visible
 * from the VM's resource pool owner before any reconfigure task is started.
 */
package com.vmware.h4.replicator.services.onprem;

import static java.lang.Boolean.TRUE;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.exceptions.common.InvalidSubnetException;
import com.vmware.h4.exceptions.common.IpAddressNotInIpRangeException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeNetwork;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetwork;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetworkConfig.VdsVlanPortgroupConfig;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetworkConfig.VdsVlanTrunkPortgroupConfig;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeInvalidTrunkNetworkException;
import com.vmware.h4.replicator.api.exceptions.FailedToUpdateEdgeNetworkConfigurationException;
import com.vmware.h4.replicator.api.exceptions.NetworkNotFoundException;
import com.vmware.h4.replicator.api.exceptions.PortNotConfigured;
import com.vmware.h4.replicator.replication.util.NetworkMapper;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.inventory.NetworkDetailsCollector;
import com.vmware.nsx.autonomous.edge.api.model.ports.IPSubnet;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalPortListResult;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalRouterPort;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalRouterPort.ExitEdgeInterface;
import com.vmware.nsx.autonomous.edge.api.model.routing.StaticRoute;
import com.vmware.nsx.autonomous.edge.api.model.routing.StaticRouteNextHop;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;
import com.vmware.resource.ResourceFactory;
import com.vmware.va.exceptions.net.InvalidIpAddress;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service only when the onprem profile is active; it keeps no per-call
 * state, so all data comes from the injected collaborators and the edge itself.
 */
@Service
@Profile({"onprem"})
public class AutonomousEdgeNetworkService {

   private static final Logger log = LoggerFactory.getLogger(AutonomousEdgeNetworkService.class);

   // Device keys of the edge VM adapters; getNics indexes adapters by key, and these three select
   // the management, trunk and uplink adapters.
   public static final int MANAGEMENT_NET_NIC_KEY = 4000;
   public static final int TRUNK_NET_NIC_KEY = 4001;
   public static final int UPLINK_NET_NIC_KEY = 4002;
   public static final ExitEdgeInterface VPN_EXIT_INTERFACE = ExitEdgeInterface.eth1;
   // Exit interface given to the uplink router port when configureUplinkPort creates or updates
   // it.
   public static final ExitEdgeInterface UPLINK_PORT_EXIT_INTERFACE = ExitEdgeInterface.eth2;
   // Lookups match on displayName, so if the port is renamed on the edge, getUplinkPort and
   // deleteUplinkPort throw PortNotConfigured; if the route is renamed, the gateway is reported as
   // null.
   public static final String UPLINK_PORT_NAME = "lrport_0";
   public static final String UPLINK_GW_NAME = "default_gateway";
   public static final String MANAGED_BY_VCDA = "Managed by VCDA";
   // Destination of the default route: every IPv4 address, so the gateway becomes the next hop for
   // any traffic not matched by a more specific route.
   public static final String NETWORK_ALL = "0.0.0.0/0";
   @Autowired
   private AutonomousEdgeRepo autonomousEdgeRepo;

   @Autowired
   private VcConnector vcConnector;

   @Autowired
   private AutonomousEdgeConnector connector;

   @Autowired
   private ExceptionConversionService exceptionConversionService;

   @Autowired
   protected ResourceFactory<VcConnection, VlsiSettings> vcFactory;

   @Autowired
   protected PropertyCollectorUtil pcUtil;

   // Lists networks reachable from the edge VM's compute resource, dropping port groups whose
   // uplink flag is TRUE, whether plain VLAN or trunk. Other config types, and a null uplink flag,
   // pass the filter.
   public List<VcInventoryNetwork> listAvailableEdgeNetworks(UUID id) {
      AutonomousEdgeInfo edge = autonomousEdgeRepo.getEdge(id);
      try (VcConnection vc = vcConnector.acquireMonitoringConnectionLatest(edge.managerId, edge.vcUuid.toString())) {
         VirtualMachine edgeVm = vc.createStub(VirtualMachine.class, edge.moId);
         //VC PortGroup retrieval
         return getAvailableEdgeNetworks(edgeVm, vc).stream()
            .filter(n ->
               (!(n.config instanceof VdsVlanPortgroupConfig) || !TRUE.equals(((VdsVlanPortgroupConfig) n.config).uplink)) &&
               (!(n.config instanceof VdsVlanTrunkPortgroupConfig) || !TRUE
                  .equals(((VdsVlanTrunkPortgroupConfig) n.config).uplink))).collect(Collectors.toList());
      }
   }
   // Returns the plain VLAN port groups on the same distributed switch as the edge's trunk
   // adapter, excluding uplink port groups. If the trunk adapter is not backed by a distributed
   // port, the switch cannot be derived, so the call throws
   // AutonomousEdgeInvalidTrunkNetworkException with that network's name.
   public List<VcInventoryNetwork> listAvailableStretchNetworks(UUID id) {
      AutonomousEdgeInfo edge = autonomousEdgeRepo.getEdge(id);
      try (VcConnection vc = vcConnector.acquireMonitoringConnectionLatest(edge.managerId, edge.vcUuid.toString())) {
         VirtualMachine vm = vc.createStub(VirtualMachine.class, edge.moId);
         VirtualDevice trunk = Arrays.stream(vm.getConfig().hardware.getDevice())
            .filter(n -> TRUNK_NET_NIC_KEY == n.key).findFirst().get();
         VirtualDevice.BackingInfo trunkBacking = trunk.backing;
         if (!(trunkBacking instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
            EdgeNetwork trunkNetwork = toEdgeNetwork((VirtualEthernetCard) trunk, vc);
            throw new AutonomousEdgeInvalidTrunkNetworkException(trunkNetwork.name);
         }
         // The backing's portgroupKey is used as the port group's managed object id, to reach its
         // switch reference.
         DistributedVirtualPortgroup trunkDvPg = vc.createStub(DistributedVirtualPortgroup.class,
            ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) trunkBacking).port.portgroupKey);
         ManagedObjectReference trunkDvsMoRef = trunkDvPg.getConfig().distributedVirtualSwitch;
         NetworkDetailsCollector collector = new NetworkDetailsCollector(vcFactory, pcUtil);
         // Keeping only VdsVlanPortgroupConfig also drops trunk port groups and any other network
         // kind.
         return collector.refresh(vc.getSettings(), Collections.singletonList(trunkDvsMoRef))
            .stream()
            .filter(n -> n.config instanceof VdsVlanPortgroupConfig)
            .filter(n -> !TRUE.equals(((VdsVlanPortgroupConfig) n.config).uplink))
            .collect(Collectors.toList());
      }
   }

   // Reports the network behind each of the three edge adapters. A missing adapter or an
   // unsupported backing gives null for that slot, because toEdgeNetwork returns null.
   public EdgeNetworkConfig getEdgeNetworkConfig(UUID id) {
      AutonomousEdgeInfo edge = autonomousEdgeRepo.getEdge(id);

      try (VcConnection vc = vcConnector.acquireMonitoringConnection(edge.managerId, edge.vcUuid.toString())) {
         VirtualMachine vm = vc.createStub(VirtualMachine.class, edge.moId);
         Map<Integer, VirtualEthernetCard> netDeviceMap = getNics(vm);

         return new EdgeNetworkConfig(
            toEdgeNetwork(netDeviceMap.get(MANAGEMENT_NET_NIC_KEY), vc),
            toEdgeNetwork(netDeviceMap.get(TRUNK_NET_NIC_KEY), vc),
            toEdgeNetwork(netDeviceMap.get(UPLINK_NET_NIC_KEY), vc));
      }
   }

   // Builds a single VM reconfigure spec that edits the trunk and/or uplink adapter, and returns
   // the task reference. The management adapter is not edited here. Each chosen network must be in
   // the list visible from the resource pool owner, and the trunk must also pass
   // validateTrunkNetwork before its adapter is changed.
   public ManagedObjectReference reconfigureEdgeNics(AutonomousEdgeInfo edge, EdgeNetworkConfig config, JobExecution<EdgeNetworkConfig> jobExecution) {
      try (VcConnection vc = vcConnector.acquireMonitoringConnection(
         edge.managerId, edge.vcUuid.toString())) {

         VirtualMachine edgeVm = vc.createStub(VirtualMachine.class, edge.moId);
         Map<Integer, VirtualEthernetCard> netDeviceMap = getNics(edgeVm);
         // Progress moves 20, 35 and 50 as adapters are read and each optional network is handled.
         jobExecution.onProgress(20);

         List<VcInventoryNetwork> availableEdgeNetworks = getAvailableEdgeNetworks(edgeVm, vc);

         List<VirtualDeviceSpec> deviceSpecs = new ArrayList<>();
         if (config.trunkNetwork != null && config.trunkNetwork.moId != null) {
            validateTrunkNetwork(config.trunkNetwork.moId, availableEdgeNetworks);
            VirtualEthernetCard trunkNic = updatedNic(vc, netDeviceMap,
               TRUNK_NET_NIC_KEY, config.trunkNetwork.moId);
            deviceSpecs.add(new VirtualDeviceSpec(VirtualDeviceSpec.Operation.edit, null, trunkNic, null, null, null));
         }
         jobExecution.onProgress(35);
         if (config.uplinkNetwork != null && config.uplinkNetwork.moId != null) {
            validateNetworkVisibility(config.uplinkNetwork.moId, availableEdgeNetworks);
            VirtualEthernetCard uplinkNic = updatedNic(vc, netDeviceMap,
               UPLINK_NET_NIC_KEY, config.uplinkNetwork.moId);
            deviceSpecs.add(new VirtualDeviceSpec(VirtualDeviceSpec.Operation.edit, null, uplinkNic, null, null, null));
         }
         jobExecution.onProgress(50);
         // Neither network was given, so no task is started; callers get null instead of a task
         // reference.
         if (deviceSpecs.isEmpty()) {
            return null;
         }
         ConfigSpec reconfigSpec = new ConfigSpec();
         reconfigSpec.setDeviceChange(deviceSpecs.toArray(new VirtualDeviceSpec[]{}));
         return edgeVm.reconfigure(reconfigSpec);
      } catch (Exception e) {
         log.error("Failed to configure edge networks.", e);
         throw exceptionConversionService.convert(e,
            new FailedToUpdateEdgeNetworkConfigurationException(edge.id.toString()));
      }
   }

   // Reads the uplink port and its default-route gateway and flattens them into EdgeUplinkPort.
   // toCidr requires exactly one subnet with one address on the port. The gateway is null when no
   // matching route exists or the route has no next hops.
   public EdgeUplinkPort getUplinkPort(UUID id) {
      try (AutonomousEdgeClient client = connector.acquire(id)) {
         LogicalRouterPort uplinkPort = getEdgeUplinkPort(client)
            .orElseThrow(() -> new PortNotConfigured(UPLINK_PORT_NAME));
         String gateway = getEdgeUplinkGateway(client);
         return new EdgeUplinkPort(uplinkPort.id, uplinkPort.displayName,
            uplinkPort.vlanId, uplinkPort.mtu, toCidr(uplinkPort.subnets), gateway);
      }
   }

   public EdgeUplinkPort configureUplinkPort(UUID id, EdgeUplinkPort updateSpec, JobExecution<EdgeUplinkPort> jobExecution) {

      EdgeUplinkPort edgeUplinkPort = null;
      log.info("Configuring edge {} uplink port with settings {}", id, updateSpec);
      validateUplinkPortUpdateSpec(updateSpec);

      try (AutonomousEdgeClient client = connector.acquire(id)) {

         Optional<LogicalRouterPort> existingUplinkPort = getEdgeUplinkPort(client);
         jobExecution.onProgress(10);
         // An existing port is modified in place, so it keeps its id for the update call;
         // otherwise a blank port is filled with the same fields.
         LogicalRouterPort logicalRouterPort = existingUplinkPort.orElse(new LogicalRouterPort())
            .withDescription(MANAGED_BY_VCDA)
            .withDisplayName(UPLINK_PORT_NAME)
            .withExitInterface(UPLINK_PORT_EXIT_INTERFACE)
            .withSubnets(fromCidr(updateSpec.subnet))
            .withVlanId(updateSpec.vlan).withMtu(updateSpec.mtu);
         jobExecution.onProgress(30);
         LogicalRouterPort result;
         if (existingUplinkPort.isPresent()) {
            result = (LogicalRouterPort) client.updateLogicalPort(logicalRouterPort);
         } else {
            // A newly created port needs an explicit id, which is set equal to its display name.
            logicalRouterPort = logicalRouterPort.withId(UPLINK_PORT_NAME);
            result = (LogicalRouterPort) client.createLogicalPort(logicalRouterPort);
         }
         jobExecution.onProgress(50);
         Optional<StaticRoute> existingStaticRoute = getEdgeUplinkGatewayRoute(client);
         jobExecution.onProgress(70);
         StaticRoute staticRoute = null;
         // An empty or null gateway means no default route. Any existing route is deleted, and
         // staticRoute stays null, so the returned gateway is null.
         if (StringUtils.isEmpty(updateSpec.gateway)) {
            if (existingStaticRoute.isPresent()) {
               client.deleteStaticRoute(existingStaticRoute.get().id);
            }
         } else {
            // Replaces all next hops with one that carries the gateway address, and points the
            // route at NETWORK_ALL; an existing route keeps its id for the update.
            staticRoute = existingStaticRoute.orElse(new StaticRoute())
               .withNextHops(Arrays.asList(new StaticRouteNextHop(1, null, updateSpec.gateway, null)))
               .withDescription(MANAGED_BY_VCDA)
               .withDisplayName(UPLINK_GW_NAME)
               .withNetwork(NETWORK_ALL);
            if (existingStaticRoute.isPresent()) {
               staticRoute = client.updateStaticRoute(staticRoute);
            } else {
               staticRoute = client.addStaticRoute(staticRoute);
            }
         }
         jobExecution.onProgress(95);
         // The result is built from what the edge returned, not from updateSpec, so the subnet and
         // gateway are the edge's stored values.
         edgeUplinkPort = new EdgeUplinkPort(result.id, result.displayName, result.vlanId, result.mtu,
            toCidr(result.subnets), staticRoute == null ? null : extractGateway(Optional.of(staticRoute)));
      }
      AutonomousEdgeClient unused = connector.acquire(id);
      if (unused != null) {
         unused.close();
      }
      return edgeUplinkPort;
   }

   // Deletes the uplink port, then its default route if one exists. If the port is missing, it
   // throws PortNotConfigured before any deletion. Progress moves 10, 60 and 80 between the steps.
   public void deleteUplinkPort(UUID id, JobExecution<Void> jobExecution) {
      try (AutonomousEdgeClient client = connector.acquire(id)) {
         LogicalRouterPort uplinkPort = getEdgeUplinkPort(client).orElseThrow(() -> new PortNotConfigured(UPLINK_PORT_NAME));
         jobExecution.onProgress(10);
         client.deleteLogicalPort(uplinkPort.id);
         jobExecution.onProgress(60);
         Optional<StaticRoute> existingStaticRoute = getEdgeUplinkGatewayRoute(client);
         jobExecution.onProgress(80);
         if (existingStaticRoute.isPresent()) {
            client.deleteStaticRoute(existingStaticRoute.get().id);
         }
      }
      AutonomousEdgeClient unused = connector.acquire(id);
      if (unused != null) {
         unused.close();
      }
   }

   // Candidate networks are those collected for the owner of the VM's resource pool, its compute
   // resource, so only networks of the hosts that can run the VM qualify.
   private List<VcInventoryNetwork> getAvailableEdgeNetworks(VirtualMachine edgeVm, VcConnection vc) {
      ResourcePool pool = vc.createStub(ResourcePool.class, edgeVm.getResourcePool().getValue());
      NetworkDetailsCollector collector = new NetworkDetailsCollector(vcFactory, pcUtil);
      return collector.refresh(vc.getSettings(), Collections.singletonList(pool.getOwner()));
   }

   // Indexes the VM's Ethernet adapters by device key; every other device type is skipped.
   private static Map<Integer, VirtualEthernetCard> getNics(VirtualMachine vm) {
      return Arrays.stream(vm.getConfig().getHardware().getDevice())
         .filter(d -> d instanceof VirtualEthernetCard).map(d -> (VirtualEthernetCard) d)
         .collect(Collectors.toMap(d -> d.key, d -> d));
   }

   // Returns the existing adapter for the key, modified in place, or a new VirtualEthernetCard if
   // the key is absent. Either way it is set to connect at power-on and re-backed to networkMoId
   // through NetworkMapper. Guest control is enabled only when connect info had to be created, so
   // existing connect settings otherwise stay as they were.
   private static VirtualEthernetCard updatedNic(VcConnection vc, Map<Integer, VirtualEthernetCard> netDeviceMap,
                                                 int key, String networkMoId) {
      VirtualEthernetCard nic = netDeviceMap.getOrDefault(key, new VirtualEthernetCard());
      if (nic.getConnectable() == null) {
         nic.setConnectable(new VirtualDevice.ConnectInfo());
         nic.getConnectable().setAllowGuestControl(true);
      }
      nic.getConnectable().setStartConnected(true);
      nic.setBacking(NetworkMapper.createNetworkBackingInfo(vc, networkMoId));
      return nic;
   }

   // Resolves an adapter's backing to the network's managed object id and name, for standard
   // networks, distributed port groups and opaque networks. A null adapter, a null backing or any
   // other backing type returns null.
   private static EdgeNetwork toEdgeNetwork(VirtualEthernetCard nic, VcConnection vc) {
      if (nic == null || nic.backing == null) {
         return null;
      }
      if (nic.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
         VirtualEthernetCard.NetworkBackingInfo backingInfo = (VirtualEthernetCard.NetworkBackingInfo) nic.backing;
         String moId = backingInfo.network.getValue();
         String name = vc.createStub(Network.class, moId).getName();
         return new EdgeNetwork(moId, name);
      }
      if (nic.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         VirtualEthernetCard.DistributedVirtualPortBackingInfo backingInfo =
            (VirtualEthernetCard.DistributedVirtualPortBackingInfo) nic.backing;
         // For a distributed port, the port group key serves as the port group's managed object
         // id.
         String moId = backingInfo.port.portgroupKey;
         String name = vc.createStub(DistributedVirtualPortgroup.class, moId).getName();
         return new EdgeNetwork(moId, name);
      }
      if (nic.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         VirtualEthernetCard.OpaqueNetworkBackingInfo backingInfo =
            (VirtualEthernetCard.OpaqueNetworkBackingInfo) nic.backing;
         String moId = backingInfo.opaqueNetworkId;
         String name = vc.createStub(OpaqueNetwork.class, moId).getName();
         return new EdgeNetwork(moId, name);
      }
      return null;
   }

   private static void validateUplinkPortUpdateSpec(EdgeUplinkPort updateSpec) {
      if (updateSpec.vlan < 0 || updateSpec.vlan > 4091) {
         throw new BadUserInput("vlan", Integer.toString(updateSpec.vlan));
      }
      try {
         new SubnetUtils(updateSpec.subnet);
      } catch (IllegalArgumentException e) {
         throw new InvalidSubnetException(updateSpec.subnet);
      }
      if (!StringUtils.isEmpty(updateSpec.gateway)) {
         try {
            // We only want to check for valid form here,
            // mask is irrelevant
            new SubnetUtils(updateSpec.gateway + "/24");
         } catch (IllegalArgumentException e) {
            throw new InvalidIpAddress(updateSpec.gateway);
         }
         SubnetUtils.SubnetInfo subnetInfo = new SubnetUtils(updateSpec.subnet).getInfo();
         if (!subnetInfo.isInRange(updateSpec.gateway)) {
            throw new IpAddressNotInIpRangeException(updateSpec.gateway, updateSpec.subnet);
         }
      }
   }

   private static String getEdgeUplinkGateway(AutonomousEdgeClient client) {
      return extractGateway(getEdgeUplinkGatewayRoute(client));
   }

   // Finds the default route by display name alone; an empty result means no gateway is
   // configured.
   private static Optional<StaticRoute> getEdgeUplinkGatewayRoute(AutonomousEdgeClient client) {
      return client.staticRoutes().results.stream()
         .filter(r -> UPLINK_GW_NAME.equals(r.displayName)).findAny();
   }

   // Matches on both display name and type, so a port with the uplink name that is not a router
   // port is ignored.
   protected static Optional<LogicalRouterPort> getEdgeUplinkPort(AutonomousEdgeClient client) {
      LogicalPortListResult ports = client.logicalPorts();
      return ports.results.stream()
         .filter(p -> UPLINK_PORT_NAME.equals(p.displayName))
         .filter(p -> p instanceof LogicalRouterPort)
         .map(p -> (LogicalRouterPort) p).findAny();
   }

   public static String toCidr(List<IPSubnet> ipSubnets) {
      if (ipSubnets.size() != 1) {
         throw new RuntimeException("Expected 1 subnet but found " + ipSubnets.size());
      }
      IPSubnet ipSubnet = ipSubnets.get(0);
      if (ipSubnet.ipAddresses.size() != 1) {
         throw new RuntimeException("Expected 1 ip address but found " + ipSubnet.ipAddresses.size());
      }
      return ipSubnet.ipAddresses.get(0) + "/" + ipSubnet.prefixLength;
   }

   public static List<IPSubnet> fromCidr(String subnet) {
      String[] ipAndPrefix = subnet.split("/");
      String ip = ipAndPrefix[0];
      int prefix = Integer.parseInt(ipAndPrefix[1]);
      return Arrays.asList(new IPSubnet(Arrays.asList(ip), prefix));
   }

   // The gateway is the first next hop's address; an absent route, or one with a null or empty
   // next-hop list, gives null.
   private static String extractGateway(Optional<StaticRoute> staticRoute) {
      return staticRoute
         .filter(r -> r.nextHops != null && !r.nextHops.isEmpty())
         .map(r -> r.nextHops.get(0).ipAddress)
         .orElse(null);
   }

   // A trunk must be visible to the edge and be a VDS VLAN trunk port group allowing both
   // promiscuous mode and forged transmits. A null security policy, or either flag not TRUE, is
   // rejected with the network's name.
   private static void validateTrunkNetwork(String trunkNetworkId, List<VcInventoryNetwork> availableEdgeNetworks) {
      VcInventoryNetwork trunkNetwork = validateNetworkVisibility(trunkNetworkId, availableEdgeNetworks);
      if (!(trunkNetwork.config instanceof VdsVlanTrunkPortgroupConfig)) {
         throw  new AutonomousEdgeInvalidTrunkNetworkException(trunkNetwork.name);
      }
      VdsVlanTrunkPortgroupConfig trunkConfig = (VdsVlanTrunkPortgroupConfig) trunkNetwork.config;
      if (trunkConfig.securityPolicy == null ||
         !TRUE.equals(trunkConfig.securityPolicy.allowPromiscuous) ||
         !TRUE.equals(trunkConfig.securityPolicy.forgedTransmits)) {
         throw  new AutonomousEdgeInvalidTrunkNetworkException(trunkNetwork.name);
      }
   }

   // Looks up the chosen id among the networks visible to the edge and throws
   // NetworkNotFoundException if it is absent. It returns the match so callers can inspect its
   // config.
   private static VcInventoryNetwork validateNetworkVisibility(String networkId,
                                                    List<VcInventoryNetwork> availableEdgeNetworks) {
      Optional<VcInventoryNetwork> network = availableEdgeNetworks
         .stream().filter(n -> n.id.equals(networkId)).findAny();
      if (network.isEmpty()) {
         throw new NetworkNotFoundException(networkId);
      }
      return network.get();
   }
}
