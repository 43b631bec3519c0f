/*
 * Lists datacenters that hold at least one datastore from a required filter, each with those
 * matching datastores as named children. browse returns nothing without querying when the filter
 * is empty; otherwise it refreshes from rootFolder. getFilterSpec asks one recursive container
 * view for both datacenters and datastores, collecting the datacenters' names and datastore lists
 * and the datastores' names. toEntityInfos sorts the returned objects by type into two maps and
 * joins them only after the loop, so datastore names resolve whatever order the objects arrive in
 * within one result.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.api.replication.destination.DatacenterInfo;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DatacenterBrowserService extends VimPCEntityRefresher<VcInventoryItem> {

   private static final String NAME_PROP = "name";
   private static final String DATASTORE_PROP = "datastore";
   private static final String[] DC_PROPERTIES = new String[] {
      NAME_PROP,
      DATASTORE_PROP
   };

   /**
    * Datastores are fetched only for their name, so their property set holds that single entry,
    * which toEntityInfos reads by index.
    */
   private static final String[] DATASTORE_PROPERTIES = new String[] {
         NAME_PROP
   };

   protected final ViewManager viewManager;
   protected final ManagedObjectReference rootFolder;
   /**
    * Datastore reference values to keep; an empty list here yields no results at all, unlike the
    * compute browser.
    */
   protected final List<String> datastoreFilter;

   public DatacenterBrowserService(int maxPollSize, ResourceFactory<VcConnection, VlsiSettings> vcFactory,
         PropertyCollectorUtil pcUtil, ViewManager viewManager, ManagedObjectReference rootFolder,
         List<String> datastoreFilter) {
      super(maxPollSize);
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.viewManager = viewManager;
      this.rootFolder = rootFolder;
      this.datastoreFilter = datastoreFilter;
   }

   public List<VcInventoryItem> browse(VlsiSettings settings) {
      // An empty filter could never match, since a datacenter is kept only with at least one
      // matching datastore, so the query is skipped.
      if(datastoreFilter.isEmpty()) {
         return Collections.emptyList();
      }
      return super.refresh(settings, Collections.singletonList(rootFolder));
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(
         List<ManagedObjectReference> params) {
      TypeName containerType = pcUtil.getTypeName(ContainerView.class);
      TypeName dcType = pcUtil.getTypeName(Datacenter.class);
      TypeName datastoreType = pcUtil.getTypeName(Datastore.class);

      // Both types go into one recursive view rooted at rootFolder, so a single retrieval returns
      // datacenters together with their datastores' names; the params argument is not used.
      ManagedObjectReference viewRef = viewManager.createContainerView(
            rootFolder,
            new TypeName[] {
                  dcType, datastoreType
            },
            true);

      PropertyCollector.TraversalSpec viewTraversalSpec;
      viewTraversalSpec = new PropertyCollector.TraversalSpec();
      viewTraversalSpec.setName("traverseView");
      viewTraversalSpec.setPath("view");
      viewTraversalSpec.setSkip(false);
      viewTraversalSpec.setType(containerType);

      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(
            viewRef,
            true,
            new PropertyCollector.SelectionSpec[]{
                  viewTraversalSpec
            });

      PropertyCollector.PropertySpec dcPropSpec = new PropertyCollector.PropertySpec();
      dcPropSpec.setType(dcType);
      dcPropSpec.setPathSet(DC_PROPERTIES);

      PropertyCollector.PropertySpec datastorePropSpec = new PropertyCollector.PropertySpec();
      datastorePropSpec.setType(datastoreType);
      datastorePropSpec.setPathSet(DATASTORE_PROPERTIES);

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] {dcPropSpec, datastorePropSpec});
      filterSpec.setObjectSet(new PropertyCollector.ObjectSpec[] {objSpec});
      // Datastores' own entries are needed for child names, which is why the datastore property
      // spec sits beside the datacenter one in the same filter.
      filterSpec.setReportMissingObjectsInResults(true);
      return filterSpec;
   }

   @Override
   protected List<VcInventoryItem> toEntityInfos(VlsiSettings unused,
         PropertyCollector.RetrieveResult rr) {
      // Values are the filtered datastore ids of each datacenter, in the order of its datastore
      // property.
      Map<DatacenterInfo, List<String>> datacentersToDatastores = new HashMap<>();
      Map<String, String> datastoreNames = new HashMap<>();
      for (PropertyCollector.ObjectContent oc : rr.objects) {
         try {
            if(VcEntityType.valueOf(oc.getObj().getType()) == VcEntityType.Datacenter) {
               String name = null;
               ManagedObjectReference[] datastoreRefs = null;

               for (DynamicProperty prop : oc.getPropSet()) {
                  switch (prop.getName()) {
                  case NAME_PROP:
                     name = (String) prop.getVal();
                     break;
                  case DATASTORE_PROP:
                     datastoreRefs = (ManagedObjectReference[]) prop.getVal();
                     break;
                  default:
                     break;
                  }
               }

               // A datacenter with no datastore property leaves datastoreRefs null, so
               // Arrays.stream throws and the catch logs and leaves it out. Example: refs ds-1,
               // ds-2, ds-3 with filter [ds-2, ds-9] gives [ds-2].
               List<String> dcDatastores = Arrays.stream(datastoreRefs)
                     .map(ref -> ref.getValue())
                     .filter(id -> datastoreFilter.contains(id))
                     .collect(Collectors.toList());
               // Datacenters with no matching datastore are dropped rather than returned with an
               // empty child list.
               if(!dcDatastores.isEmpty()) {
                  datacentersToDatastores.put(new DatacenterInfo(oc.obj.getValue(), name), dcDatastores);
               }

            } else if(VcEntityType.valueOf(oc.getObj().getType()) == VcEntityType.Datastore) {
               // Index 0 holds the name, the only path requested for datastores.
               datastoreNames.put(oc.getObj().getValue(), (String) oc.getPropSet()[0].getVal());
            }
         } catch (Exception e) {
            log.warn("Unable to collect properties for datacenter: {}", oc.getObj(), e);
         }
      }

      // Each datacenter item gets its matching datastores as child items. A datastore whose own
      // entry did not come back gets a null name from the map lookup. Output order follows HashMap
      // iteration, so it is unspecified.
      return datacentersToDatastores.entrySet().stream()
            .map(
                  e -> new VcInventoryItem(
                        e.getKey().datacenterId,
                        VcEntityType.Datacenter,
                        null,
                        e.getKey().datacenterName,
                        e.getValue()
                              .stream()
                              .map(dsId -> new VcInventoryItem(dsId, VcEntityType.Datastore, null, datastoreNames.get(dsId), null))
                              .collect(Collectors.toList()))
            ).collect(Collectors.toList());
   }
}
