package com.vmware.h4.replicator.monitoring.vc.datastore;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Used to poll VC for Datastore info that only requires one round of property retrievals for Datastore VIM objects.
 * Provides static view of one Datastore's, i.e. everything returned is assumed valid until the next refresh.
 */
public class VimPCDatastoreRefresher extends VimPCEntityRefresher<DatastoreEntityInfo> implements DatastoreRefresher {

   private static final String HOST_PROPERTY_PATH = "host";
   private static final String[] DATASTORE_PROPERTIES = {HOST_PROPERTY_PATH};

   /**
    * Only constructor that assigns the pageSize to PropertyCollector method calls that receive multiple objects and properties
    */
   public VimPCDatastoreRefresher(int pageSize) {
      super(pageSize);
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      // An empty ref list yields null, not a spec with an empty object set.
      if (refs.isEmpty())
        return null;
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      // Refs that no longer exist are reported in the result's missing set instead of failing the
      // whole retrieval.
      spec.setReportMissingObjectsInResults(true);

      spec.setObjectSet(refs.stream()
            .map(ref -> new PropertyCollector.ObjectSpec(ref, false, new PropertyCollector.SelectionSpec[0]))
            .toArray(PropertyCollector.ObjectSpec[]::new));

      PropertyCollector.PropertySpec propSet = new PropertyCollector.PropertySpec();
      // Properties are requested only for the Datastore type; refs of other types get no
      // properties.
      propSet.setType(pcUtil.getTypeName(Datastore.class));
      propSet.setPathSet(DATASTORE_PROPERTIES);
      spec.setPropSet(new PropertyCollector.PropertySpec[]{propSet});
      return spec;
   }

   @Override
   protected List<DatastoreEntityInfo> toEntityInfos(VlsiSettings conSettings,
                                                     PropertyCollector.RetrieveResult rr) {
      // One info per returned object; missing objects are reported without properties and skipped.
      List<DatastoreEntityInfo> dsInfos = new ArrayList<>(rr.objects.length);
      for (PropertyCollector.ObjectContent oc: rr.objects) {
         if (oc.getPropSet() == null) {
            continue;
         }
         dsInfos.add(toDatastoreEntityInfo(conSettings, oc));
      }
      return dsInfos;
   }

   /**
    * Constructs a DatastoreEntityInfo for the given Datastore property set.
    */
   protected DatastoreEntityInfo toDatastoreEntityInfo(VlsiSettings conSettings, PropertyCollector.ObjectContent oc) {
      Datastore.HostMount[] hostMounts = null;
      for (DynamicProperty prop : oc.getPropSet()) {
         // Matching is by the same path string requested in DATASTORE_PROPERTIES; if both are not
         // kept identical, hosts stays empty.
         if (prop.getName().equals(HOST_PROPERTY_PATH)) {
            hostMounts = (Datastore.HostMount[]) prop.getVal();
         }
      }
      // A missing or null host property gives an empty list, never null; each mount's key is the
      // host ref, in mount order.
      return new DatastoreEntityInfo(new EntityInfo.EntityKey(conSettings, oc.obj),
            hostMounts != null ? Arrays.stream(hostMounts).map(hm -> hm.key).collect(Collectors.toList()) : Collections.emptyList());
   }

}
