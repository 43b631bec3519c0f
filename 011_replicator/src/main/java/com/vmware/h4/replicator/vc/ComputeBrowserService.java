/*
 * Lists compute resources under a fixed root folder, optionally keeping only those attached to
 * every datastore in a configured filter. browse starts a refresh from rootFolder. getFilterSpec
 * builds the property-collector query over a recursive container view of compute resources.
 * toEntityInfos turns each returned object into a VcInventoryItem carrying its id, type and name.
 * The datastore filter is applied per object after its properties are read, so it never narrows
 * the server-side query.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ComputeBrowserService extends VimPCEntityRefresher<VcInventoryItem> {

   private static final String NAME = "name";
   private static final String DATASTORE = "datastore";

   /**
    * Only these two paths are requested, because setAll(false) is used below, and toEntityInfos
    * reads no other property.
    */
   private static final String[] COMPUTE_PROPERTIES = new String[] {
         NAME,
         DATASTORE
   };

   public final ViewManager viewManager;
   protected final ManagedObjectReference rootFolder;
   /**
    * Datastore reference values that a compute resource must all be attached to; null or empty
    * disables filtering.
    */
   public final List<String> datastoreFilter;

   public ComputeBrowserService(int maxPollSize,
         ResourceFactory<VcConnection, VlsiSettings> vcFactory,
         PropertyCollectorUtil pcUtil, ViewManager viewManager,
         ManagedObjectReference rootFolder,
         List<String> datastoreFilter) {
      super(maxPollSize);
      // vcFactory and pcUtil are assigned here but not declared in this class.
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.viewManager = viewManager;
      this.rootFolder = rootFolder;
      this.datastoreFilter = datastoreFilter;
   }

   /**
    * The settings pick the connection used for the query; the returned items are flat, with a null
    * children argument.
    */
   public List<VcInventoryItem> browse(VlsiSettings vcSettings) {
      return super.refresh(vcSettings, Collections.singletonList(rootFolder));
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(
         List<ManagedObjectReference> refs) {

      TypeName containerType = pcUtil.getTypeName(ContainerView.class);
      TypeName computeType = pcUtil.getTypeName(ComputeResource.class);

      // The view is rooted at rootFolder, not at the refs argument, and the true flag makes it
      // recursive, so compute resources in nested folders are included.
      ManagedObjectReference viewRef = viewManager.createContainerView(
            rootFolder,
            new TypeName[] {computeType},
            true);

      PropertyCollector.TraversalSpec traversalSpec;

      // specification for traversing the hierarchy of Container objects
      traversalSpec = new PropertyCollector.TraversalSpec();
      traversalSpec.setName("traverseEntities");
      traversalSpec.setPath("view");
      traversalSpec.setSkip(false);
      traversalSpec.setType(containerType);

      PropertyCollector.PropertySpec computeProps = new PropertyCollector.PropertySpec();
      // false limits collection to the paths in COMPUTE_PROPERTIES instead of every property.
      computeProps.setAll(false);
      computeProps.setType(pcUtil.getTypeName(ComputeResource.class));
      computeProps.setPathSet(COMPUTE_PROPERTIES);

      // The true skip flag keeps the view object itself out of the results; only the objects
      // reached through its view property are reported.
      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(
            viewRef,
            true,
            new PropertyCollector.SelectionSpec[] { traversalSpec });

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setObjectSet(new PropertyCollector.ObjectSpec[] { objSpec });
      filterSpec.setReportMissingObjectsInResults(false);
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { computeProps });

      return filterSpec;
   }

   @Override
   protected List<VcInventoryItem> toEntityInfos(VlsiSettings conSettings,
         PropertyCollector.RetrieveResult rr) {
      List<VcInventoryItem> computeItems = new ArrayList<>();
      for (PropertyCollector.ObjectContent oc : rr.objects) {
         // Each object is handled in its own try, so one bad result is logged and dropped without
         // losing the rest.
         try {
            String name = null;
            ManagedObjectReference[] datastoreRefs = null;

            for (DynamicProperty prop : oc.getPropSet()) {
               switch (prop.getName()) {
               case NAME:
                  name = (String) prop.getVal();
                  break;
               case DATASTORE:
                  datastoreRefs = (ManagedObjectReference[]) prop.getVal();
                  break;
               default:
                  break;
               }
            }

            // A compute resource with no datastore property leaves datastoreRefs null, so it is
            // treated as having no datastores.
            Set<String> computeDatastores = Arrays.stream(
                  datastoreRefs == null ? new ManagedObjectReference[0] : datastoreRefs)
                  .map(ref -> ref.getValue())
                  .collect(Collectors.toSet());
            // VcEntityType.valueOf throws for a type name the enum lacks, which sends the object
            // to the catch below and leaves it out.
            VcInventoryItem compute = new VcInventoryItem(
                  oc.getObj().getValue(),
                  VcEntityType.valueOf(oc.getObj().getType()),
                  null,
                  name,
                  null);

            // containsAll requires every filter entry to be attached: with filter [ds-1, ds-2], a
            // compute on {ds-1, ds-2, ds-3} is kept while one on {ds-1} is dropped.
            if (datastoreFilter == null || datastoreFilter.isEmpty() || computeDatastores.containsAll(datastoreFilter)) {
               computeItems.add(compute);
            }

         } catch (Exception e) {
            log.warn("Unable to collect properties for compute: {}",
                  oc.getObj(), e);
         }
      }
      return computeItems;
   }
}
