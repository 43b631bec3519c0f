/*
 * Collects the direct children of one vCenter compute resource through the property collector and
 * turns each one into a VcInventoryItem that carries the given parent id. The abstract base builds
 * a filter that starts at the first supplied reference and follows one child property. Each
 * subclass picks that property in its constructor and supplies the child type and properties to
 * read. Results map one to one, with the first returned property used as the name. The network
 * subclass first drops portgroups that carry the uplink system tag.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.Tag;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 *
 * Abstract class that fetches information about children of the {@link com.vmware.vim.binding.vim.ComputeResource}
 */
public abstract class ComputeResourceChildCollector extends VimPCEntityRefresher<VcInventoryItem> {
   /**
    * The datastore and host subclasses request only this path, so the single returned property is
    * the name that convert reads at index 0.
    */
   private static final String[] PROPERTIES = new String[] {"name"};
   /**
    * Copied unchanged into every VcInventoryItem this collector builds, as that item's parent id.
    */
   private final String parentId;
   /**
    * Property path on the compute resource that the traversal follows to reach the children, such
    * as "network", "datastore" or "host".
    */
   private final String childProperty;
   private final TypeName computeResourceType;

   public ComputeResourceChildCollector(String parentId, String childProperty, ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
      super(99);
      // vcFactory and pcUtil are inherited fields and are not declared here, so each subclass
      // constructor has to pass them through this one.
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.parentId = parentId;
      this.childProperty = childProperty;
      this.computeResourceType = pcUtil.getTypeName(ComputeResource.class);
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      // With no starting reference there is nothing to traverse, so no filter spec is built.
      if (refs.isEmpty()) {
         return null;
      }
      PropertyCollector.TraversalSpec tSpec = new PropertyCollector.TraversalSpec("computeResource",
            computeResourceType,
            childProperty,
            false, null);
      // Only refs.get(0) is used as the start, so any further refs are ignored. skip = true keeps
      // the compute resource itself out of the results, so only objects reached through tSpec are
      // reported.
      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(refs.get(0), true, new PropertyCollector.SelectionSpec[] { tSpec });

      PropertyCollector.PropertySpec[] propertySpec = getPropertySpec();
      return new PropertyCollector.FilterSpec(propertySpec, new PropertyCollector.ObjectSpec[] {objSpec}, true);

   }

   protected abstract PropertyCollector.PropertySpec[] getPropertySpec();

   @Override
   protected List<VcInventoryItem> toEntityInfos(final VlsiSettings conSettings, PropertyCollector.RetrieveResult rr) {
      // Each returned object becomes exactly one item, and the result keeps the property
      // collector's order.
      return Arrays.stream(rr.getObjects()).map(this::convert).collect(Collectors.toList());
   }

   private VcInventoryItem convert(PropertyCollector.ObjectContent obj) {
      // Takes the value of the first entry in propSet as the name and casts it to String. This
      // relies on "name" being the first requested property.
      final String name = (String) obj.getPropSet()[0].getVal();
      // VcEntityType.valueOf throws IllegalArgumentException when the managed object type string
      // matches no enum constant. The last constructor argument is always null here.
      return new VcInventoryItem(obj.getObj().getValue(), VcEntityType.valueOf(obj.getObj().getType()), parentId, name, null);
   }

   /**
    * Collects inventory of networks in the {@link com.vmware.vim.binding.vim.ComputeResource}
    */
   public static class NetworkCollector extends ComputeResourceChildCollector {
      /**
       * "tag" is read next to "name" only so that toEntityInfos can recognise uplink portgroups.
       */
      private static final String [] NETWORK_PROPERTIES = new String[] {"name", "tag"};
      private final TypeName networkType;

      public NetworkCollector(String parentId, ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
         super(parentId, "network", vcFactory, pcUtil);
         networkType = pcUtil.getTypeName(Network.class);
      }

      @Override
      protected PropertyCollector.PropertySpec[] getPropertySpec() {
         PropertyCollector.PropertySpec networkSpec = new PropertyCollector.PropertySpec(networkType, false, NETWORK_PROPERTIES);
         return new PropertyCollector.PropertySpec[] { networkSpec };
      }

      @Override
      protected List<VcInventoryItem> toEntityInfos(final VlsiSettings conSettings, PropertyCollector.RetrieveResult rr) {
         // Objects flagged by isDvsUplinkPg are removed before conversion. All other networks are
         // converted by the shared base logic.
         return Arrays.stream(rr.getObjects()).filter(o -> !isDvsUplinkPg(o.propSet)).map(obj -> super.convert(obj)).collect(Collectors.toList());
      }

      /**
       * Returns true only when a "tag" property holds a non-empty Tag[] containing a tag whose key
       * is exactly "SYSTEM/DVS.UPLINKPG". A network with no tag property, or with an empty tag
       * array, is kept.
       */
      private boolean isDvsUplinkPg(DynamicProperty[] propSet) {
         return Arrays.stream(propSet)
               .filter(p -> "tag".equals(p.getName()) && p.getVal() instanceof Tag[])
               .map(p -> (Tag[]) p.getVal())
               .filter(tags -> tags.length != 0)
               .anyMatch(tags -> Arrays.stream(tags).anyMatch(tag -> "SYSTEM/DVS.UPLINKPG".equals(tag.getKey())));
      }
   }

   /**
    * Collects inventory of data stores in the {@link com.vmware.vim.binding.vim.ComputeResource}
    */
   public static class DatastoreCollector extends ComputeResourceChildCollector {
      private final TypeName datastoreType;

      public DatastoreCollector(String parentId, ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
         super(parentId, "datastore", vcFactory, pcUtil);
         datastoreType = pcUtil.getTypeName(Datastore.class);
      }

      @Override
      protected PropertyCollector.PropertySpec[] getPropertySpec() {
         PropertyCollector.PropertySpec spec = new PropertyCollector.PropertySpec(datastoreType, false, PROPERTIES);
         return new PropertyCollector.PropertySpec[] { spec };
      }
   }

   /**
    * Collects inventory of the hosts in the {@link com.vmware.vim.binding.vim.ComputeResource}
    */
   public static class HostCollector extends ComputeResourceChildCollector {
      private final TypeName hostType;

      public HostCollector(String parentId, ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
         super(parentId, "host", vcFactory, pcUtil);
         hostType = pcUtil.getTypeName(HostSystem.class);
      }

      @Override
      protected PropertyCollector.PropertySpec[] getPropertySpec() {
         PropertyCollector.PropertySpec spec = new PropertyCollector.PropertySpec(hostType, false, PROPERTIES);
         return new PropertyCollector.PropertySpec[] { spec };
      }
   }
}
