/*
 * Lists the networks reachable from one starting object, together with the VLAN details of
 * distributed portgroups. The filter starts at the first reference and has two traversals: the
 * networks of a compute resource, or the portgroups of a VMware distributed switch. Only the
 * traversal whose type matches the start object applies. Every property of each network is
 * fetched. convert reads the name and, for portgroup configs, builds a security policy plus a
 * trunk, single-VLAN or private-VLAN config.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.replicator.api.autoedge.VcInventoryNetwork;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetworkConfig;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *
 * Collector that fetches the inventory of the networks in the compute resources.
 */
public class NetworkDetailsCollector extends VimPCEntityRefresher<VcInventoryNetwork> {
   private final TypeName computeResourceType;
   private final TypeName dvsType;
   private final TypeName networkType;

   public NetworkDetailsCollector(ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
      super(99);
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.computeResourceType = pcUtil.getTypeName(ComputeResource.class);
      this.dvsType = pcUtil.getTypeName(VmwareDistributedVirtualSwitch.class);
      this.networkType = pcUtil.getTypeName(Network.class);
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      // With no starting reference there is nothing to traverse, so no filter spec is built.
      if (refs.isEmpty()) {
         return null;
      }
      // Compute resource
      PropertyCollector.TraversalSpec computeTSpec = new PropertyCollector.TraversalSpec("computeResource",
            computeResourceType,
            "network",
            false, null);
      // skip = true keeps the start object out of the results, so only its networks are returned.
      PropertyCollector.ObjectSpec computeObjSpec = new PropertyCollector.ObjectSpec(refs.get(0), true, new PropertyCollector.SelectionSpec[] { computeTSpec });

      // DVS portgroups
      PropertyCollector.TraversalSpec dvsTSpec = new PropertyCollector.TraversalSpec("dvs",
            dvsType,
            "portgroup",
            false, null);
      // Uses the same start object as computeObjSpec. This traversal applies only if that object
      // is a VmwareDistributedVirtualSwitch, and skip = true again hides the switch itself.
      PropertyCollector.ObjectSpec dvsObjSpec = new PropertyCollector.ObjectSpec(refs.get(0), true, new PropertyCollector.SelectionSpec[] { dvsTSpec });

      PropertyCollector.PropertySpec[] propertySpec = getPropertySpec();
      return new PropertyCollector.FilterSpec(propertySpec, new PropertyCollector.ObjectSpec[] {computeObjSpec, dvsObjSpec}, true);

   }

   protected PropertyCollector.PropertySpec[] getPropertySpec() {
      // all = true with an empty path list requests every property, which is how "name" and
      // "config" both reach convert.
      PropertyCollector.PropertySpec networkSpec = new PropertyCollector.PropertySpec(networkType, true, new String[0]);
      return new PropertyCollector.PropertySpec[]{networkSpec};
   }

   @Override
   protected List<VcInventoryNetwork> toEntityInfos(VlsiSettings conSettings, PropertyCollector.RetrieveResult rr) {
      return Arrays.stream(rr.getObjects()).map(this::convert).collect(Collectors.toList());
   }

   private VcInventoryNetwork convert(PropertyCollector.ObjectContent obj) {
      // Collectors.toMap throws on a duplicate property name or a null value, so each property
      // must appear once with a non-null value.
      Map<String, Object> properties = Arrays.stream(obj.getPropSet()).collect(Collectors.toMap(DynamicProperty::getName, DynamicProperty::getVal));
      String name = (String) properties.get("name");

      Object o = properties.get("config");
      VcInventoryNetworkConfig vlanConfig = null;
      // Only distributed portgroup configs produce VLAN details. Any other network keeps
      // vlanConfig null.
      if (o != null && o instanceof DistributedVirtualPortgroup.ConfigInfo) {
         DistributedVirtualPortgroup.ConfigInfo dvsConfigProperty = (DistributedVirtualPortgroup.ConfigInfo) o;
         // The default port config is cast to the VMware-specific policy type, because the VLAN
         // and security fields below are read from it.
         VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy configPolicy = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy)dvsConfigProperty.defaultPortConfig;
         VcInventoryNetworkConfig.SecurityPolicy h4SecurityPolicy = new VcInventoryNetworkConfig.SecurityPolicy(configPolicy.securityPolicy.allowPromiscuous.value, configPolicy.securityPolicy.forgedTransmits.value, configPolicy.securityPolicy.macChanges.value);
         if (configPolicy.vlan instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
            NumericRange[] vlanId = ((VmwareDistributedVirtualSwitch.TrunkVlanSpec) configPolicy.vlan).vlanId;
            // Each NumericRange is copied as one Range. For example, trunk ranges 100–200 and
            // 300–300 give two Range entries.
            List<VcInventoryNetworkConfig.Range> h4Ranges = Arrays.stream(vlanId).map(r -> new VcInventoryNetworkConfig.Range(r.start, r.end)).collect(Collectors.toList());
            vlanConfig = new VcInventoryNetworkConfig.VdsVlanTrunkPortgroupConfig(dvsConfigProperty.distributedVirtualSwitch.getValue(), dvsConfigProperty.uplink, h4SecurityPolicy, h4Ranges);
         } else if (configPolicy.vlan instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
            Integer vlanId = ((VmwareDistributedVirtualSwitch.VlanIdSpec) configPolicy.vlan).vlanId;
            vlanConfig = new VcInventoryNetworkConfig.VdsVlanPortgroupConfig(dvsConfigProperty.distributedVirtualSwitch.getValue(),
                  dvsConfigProperty.uplink,
                  h4SecurityPolicy,
                  vlanId);
         } else if (configPolicy.vlan instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
            // The private VLAN id goes into the same VdsVlanPortgroupConfig type as a plain VLAN
            // id, so callers cannot tell the two apart.
            Integer vlanId = ((VmwareDistributedVirtualSwitch.PvlanSpec) configPolicy.vlan).pvlanId;
            vlanConfig = new VcInventoryNetworkConfig.VdsVlanPortgroupConfig(dvsConfigProperty.distributedVirtualSwitch.getValue(),
                  dvsConfigProperty.uplink,
                  h4SecurityPolicy,
                  vlanId);
         }
      }
      // vlanConfig stays null for a non-portgroup network or for a VLAN spec type not handled
      // above. The managed object type string is passed through unchanged.
      return new VcInventoryNetwork(obj.getObj().getValue(),
            name,
            obj.getObj().getType(),
            vlanConfig);
   }
}
