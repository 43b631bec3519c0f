/*
 * Reports which datastores each compute resource and each host can reach. It reads the "datastore"
 * property of every ComputeResource and HostSystem found through a container view and pairs each
 * object's id with the ids of its datastores.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.replicator.api.inventory.VcDatastoreAccessInfo;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 *
 * Class that fetches information about the relationship between the compute resources ({@link ComputeResource}, {@link HostSystem}) and {@link com.vmware.vim.binding.vim.Datastore} data stores.
 */
public class DatastoresByResourceCollector extends VimPCEntityRefresher<VcDatastoreAccessInfo> {
   /**
    * The only property requested for both types. toEntityInfos looks it up by this same name.
    */
   public static final String PROPERTY_DATASTORE = "datastore";

   public DatastoresByResourceCollector(ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
      super(99);
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      // Both specs use all = false and name only the datastore property, so any other properties
      // are not fetched.
      PropertyCollector.PropertySpec[] propertySpecs = new PropertyCollector.PropertySpec[] {
            new PropertyCollector.PropertySpec(pcUtil.getTypeName(ComputeResource.class), false, new String[] {PROPERTY_DATASTORE}),
            new PropertyCollector.PropertySpec(pcUtil.getTypeName(HostSystem.class), false, new String[] {PROPERTY_DATASTORE})
      };

      // refs must be non-empty, because refs.get(0) is the start object. The traversal walks the
      // "view" property and applies only when that start object is a ContainerView.
      PropertyCollector.ObjectSpec[] objectSpecs = new PropertyCollector.ObjectSpec[] {
            new PropertyCollector.ObjectSpec(refs.get(0), false,
                  new PropertyCollector.SelectionSpec[] {
                        new PropertyCollector.TraversalSpec("datastoreAccess", pcUtil.getTypeName(ContainerView.class), "view", null, null)
                  })
      };
      // reportMissingObjectsInResults is false here, unlike the other collectors in this package.
      return new PropertyCollector.FilterSpec(propertySpecs, objectSpecs, false);
   }

   @Override
   protected List<VcDatastoreAccessInfo> toEntityInfos(VlsiSettings conSettings, PropertyCollector.RetrieveResult rr) {
      List<VcDatastoreAccessInfo> result = new ArrayList<>();
      for (PropertyCollector.ObjectContent content : rr.getObjects()) {
         ManagedObjectReference objectRef = content.getObj();
         // The datastore property is looked up by name instead of by position. An object without
         // it produces no entry.
         Optional<DynamicProperty> property = Arrays.stream(content.getPropSet()).filter(p -> p.getName().equals(PROPERTY_DATASTORE)).findAny();
         if (property.isPresent()) {
            ManagedObjectReference[] datastoreRefs = (ManagedObjectReference[]) property.get().getVal();
            // Example: host-12 with datastore-1 and datastore-2 becomes
            // VcDatastoreAccessInfo("host-12", ["datastore-1", "datastore-2"]). Only the managed
            // object values are kept, without their types.
            result.add(new VcDatastoreAccessInfo(objectRef.getValue(),
                  Arrays.stream(datastoreRefs).map(ref -> ref.getValue()).collect(Collectors.toList()).toArray(new String[]{})));
         }
      }
      return result;
   }
}
