/*
 * Lists datastores under a fixed root folder with capacities in MiB and maintenance mode. For
 * datastores inside a storage pod, it also gives the pod's reference and name. browse runs three
 * stages in order: a refresh whose toEntityInfos converts each retrieved datastore, then
 * applyClusterNames, which looks up each distinct pod name once over a single acquired connection,
 * then withVcId, which stamps every record with the caller's vcId. DatastoreInfo records are
 * rebuilt at each stage rather than changed, with withClusterName and withVcId copying all other
 * fields. Datastores of type vsanD are left out.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DatastoreBrowserService extends VimPCEntityRefresher<DatastoreInfo> {

   private static final String NAME = "name";
   private static final String SUMMARY_CAPACITY = "summary.capacity";
   private static final String SUMMARY_FREE_SPACE = "summary.freeSpace";
   private static final String SUMMARY_MAINTENANCE_MODE = "summary.maintenanceMode";
   private static final String SUMMARY_TYPE = "summary.type";
   private static final String PARENT = "parent";

   /**
    * toEntityInfos matches these paths by name; the summary ones are nested properties of the
    * summary object.
    */
   private static final String[] DS_PROPERTIES = new String[]{
         NAME,
         SUMMARY_CAPACITY,
         SUMMARY_FREE_SPACE,
         SUMMARY_MAINTENANCE_MODE,
         SUMMARY_TYPE,
         PARENT
   };

   protected final ViewManager viewManager;
   protected final ManagedObjectReference rootFolder;

   public DatastoreBrowserService(int maxPollSize,
         ResourceFactory<VcConnection, VlsiSettings> vcFactory,
         PropertyCollectorUtil pcUtil,
         ViewManager viewManager,
         ManagedObjectReference rootFolder) {
      super(maxPollSize);
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.viewManager = viewManager;
      this.rootFolder = rootFolder;
   }

   /**
    * vcId replaces the server GUID set in toEntityInfos, so every returned record carries the
    * caller's id; cluster names are applied before this step.
    */
   public List<DatastoreInfo> browse(VlsiSettings settings,
         String vcId) {

      List<DatastoreInfo> datastoreInfos = new ArrayList<>();
      datastoreInfos.addAll(super.refresh(settings, Collections.singletonList(rootFolder)));
      datastoreInfos = applyClusterNames(settings, datastoreInfos);


      return datastoreInfos.stream()
            .map(dsInfo -> withVcId(dsInfo, vcId))
            .collect(Collectors.toList());
   }

   public List<DatastoreInfo> applyClusterNames(
         VlsiSettings settings,
         List<DatastoreInfo> datastoreInfos) {
      // A set, so a pod shared by several datastores is looked up only once.
      Set<String> clusterMoRefs = datastoreInfos
            .stream()
            .map(dsInfo -> dsInfo.clusterMoRef)
            .filter(moRef -> moRef != null)
            .collect(Collectors.toSet());

      // With no pod members, the list is returned as is and no connection is acquired.
      if (clusterMoRefs.size() == 0) {
         return datastoreInfos;
      }

      // Built with a HashMap collector because getClusterName may return null; HashMap.put accepts
      // null values, where Collectors.toMap would throw.
      Map<String, String> clusterNames;
      // try-with-resources closes the connection after all lookups and before the records are
      // rebuilt.
      try (VcConnection vc = vcFactory.acquire(settings)) {
         // cluster names may be null when they cannot be determined
         clusterNames = clusterMoRefs.stream()
               .collect(HashMap::new, (map, moRef) -> map.put(moRef, getClusterName(vc, moRef)), Map::putAll);
      }

      return datastoreInfos
            .stream()
            .map(dsInfo -> withClusterName(dsInfo, clusterNames))
            .collect(Collectors.toList());
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(
         List<ManagedObjectReference> refs) {

      TypeName containerType = pcUtil.getTypeName(ContainerView.class);
      TypeName dsType = pcUtil.getTypeName(Datastore.class);

      // Recursive from rootFolder; the refs argument is not used.
      ManagedObjectReference viewRef = viewManager
            .createContainerView(rootFolder, new TypeName[] { dsType }, true);

      PropertyCollector.TraversalSpec traversalSpec;

      // specification for traversing the hierarchy of Container objects
      traversalSpec = new PropertyCollector.TraversalSpec();
      traversalSpec.setName("traverseEntities");
      traversalSpec.setPath("view");
      traversalSpec.setSkip(false);
      traversalSpec.setType(containerType);

      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(
            viewRef,
            true,
            new PropertyCollector.SelectionSpec[] { traversalSpec });

      PropertyCollector.PropertySpec propertySpec = new PropertyCollector.PropertySpec();
      propertySpec.setType(dsType);
      propertySpec.setPathSet(DS_PROPERTIES);

      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { propertySpec });
      filterSpec.setObjectSet(new PropertyCollector.ObjectSpec[] { objSpec });
      filterSpec.setReportMissingObjectsInResults(true);
      return filterSpec;
   }

   @Override
   protected List<DatastoreInfo> toEntityInfos(VlsiSettings unused,
         PropertyCollector.RetrieveResult rr) {
      List<DatastoreInfo> dsInfos = new ArrayList<>();

      for (PropertyCollector.ObjectContent oc : rr.objects) {
         // Each datastore is handled in its own try, so one failing conversion is logged and
         // skipped.
         try {
            String name = null;
            Long capacity = null;
            Long freeSpace = null;
            String  maintenanceMode = null;
            String type = null;
            ManagedObjectReference parentMoRef = null;

            for (DynamicProperty prop : oc.getPropSet()) {
               switch (prop.getName()) {
               case NAME:
                  name = (String) prop.getVal();
                  break;
               case SUMMARY_CAPACITY:
                  capacity = (Long) prop.getVal();
                  break;
               case SUMMARY_FREE_SPACE:
                  freeSpace = (Long) prop.getVal();
                  break;
               case SUMMARY_MAINTENANCE_MODE:
                  maintenanceMode = (String) prop.getVal();
                  break;
               case SUMMARY_TYPE:
                  type = (String) prop.getVal();
                  break;
               case PARENT:
                  parentMoRef =  (ManagedObjectReference) prop.getVal();
                  break;
               default:
                  break;
               }
            }

            // Both values stay 0 when capacity is missing, and used stays 0 when free space is
            // missing.
            long usedCapacity = 0;
            long totalCapacity = 0;
            try {
               if (capacity != null) {
                  // Bytes become MiB by integer division: capacity 10737418240 gives 10240, and
                  // with freeSpace 4294967296, used is 6442450944 / 1048576 = 6144.
                  totalCapacity = capacity / (1024 * 1024);
                  if (freeSpace != null) {
                     usedCapacity = (capacity - freeSpace) / (1024 * 1024);
                  }
               }
            } catch (Exception e) {
               log.warn("Unable to determine datastore capacity for: {}", name, e);
            }

            String dsClusterMoRef = null;
            if (parentMoRef != null) {
               // Only a StoragePod parent marks pod membership; valueOf throws for a type name the
               // enum lacks, which sends the whole datastore to the outer catch.
               if (VcEntityType.valueOf(parentMoRef.getType()) == VcEntityType.StoragePod) {
                  dsClusterMoRef = parentMoRef.getValue();
               }
            }

            // Case-insensitive match on the summary type; such datastores are logged at debug and
            // not returned.
            if (type != null && type.equalsIgnoreCase("vsanD")) {
               log.debug("Ignoring VSAN Direct datastore {}", name);
            } else {
               // The cluster name stays null here for applyClusterNames to fill in, and browse
               // later replaces the server GUID with vcId.
               dsInfos.add(new DatastoreInfo(
                     name,
                     oc.getObj().getValue(),
                     oc.getObj().getServerGuid(),
                     usedCapacity,
                     totalCapacity,
                     null,
                     dsClusterMoRef,
                     maintenanceMode));
            }
         } catch (Exception e) {
            log.warn("Unable to collect properties for datastore: {}",
                  oc.getObj(), e);
         }

      }
      return dsInfos;
   }

   /**
    * Copies every field except the instance id, which becomes vcId.
    */
   private DatastoreInfo withVcId(DatastoreInfo dsInfo, String vcId) {
      return new DatastoreInfo(
            dsInfo.name,
            dsInfo.moRef,
            vcId,
            dsInfo.usedCapacity,
            dsInfo.totalCapacity,
            dsInfo.clusterName,
            dsInfo.clusterMoRef,
            dsInfo.maintenanceMode);
   }

   private DatastoreInfo withClusterName(DatastoreInfo dsInfo,
         Map<String,String> clusterNames) {
      // Datastores outside a pod keep a null name, and pods whose lookup failed also map to null.
      String clusterName = (dsInfo.clusterMoRef != null
            ? clusterNames.get(dsInfo.clusterMoRef)
            : null);
      return new DatastoreInfo(
            dsInfo.name,
            dsInfo.moRef,
            dsInfo.vimInstanceUuid,
            dsInfo.usedCapacity,
            dsInfo.totalCapacity,
            clusterName,
            dsInfo.clusterMoRef,
            dsInfo.maintenanceMode);
   }


   /**
    * Any failure in creating the stub or reading the name is logged and yields null, so one
    * unreadable pod does not abort the listing.
    */
   private String getClusterName(VcConnection vcConn, String clusterMoRef) {
      try {
         StoragePod pod = vcConn.createStub(StoragePod.class, clusterMoRef);
         return pod.getName();
      } catch (Exception e) {
         log.warn("Unable to determine cluster name for: {}", clusterMoRef, e);
      }
      return  null;
   }
}
