/*
 * Builds property-collector queries that fetch only the "name" of a batch of managed entities, and
 * turns the answer into ManagedEntityInfo values. getFilterSpec builds the query for a list of
 * references, and toEntityInfos reads the matching RetrieveResult. The two share nothing but the
 * property-name constant.
 */
package com.vmware.h4.replicator.monitoring.vc.managedentity;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo.EntityKey;
import com.vmware.h4.replicator.vc.monitoring.ManagedEntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VimPCManagedEntityRefresher extends VimPCEntityRefresher<ManagedEntityInfo>
      implements ManagedEntityRefresher {

   private static final Logger log = LoggerFactory
         .getLogger(VimPCManagedEntityRefresher.class);

   private static final String NAME = "name";

   private static final String[] MANAGED_ENTITY_PROPERTIES = new String[] { NAME };

   /**
    * The batch limit is handed unchanged to the base class.
    */
   public VimPCManagedEntityRefresher(final int maxEntitiesPerCall) {
      super(maxEntitiesPerCall);
   }

   /**
    * Each reference becomes its own ObjectSpec with skip off and no selection specs, so only the
    * listed objects are read and no related objects are reached. An empty list yields null instead
    * of a spec with no objects.
    */
   protected FilterSpec getManagedEntityFilterSpec(
         final List<ManagedObjectReference> refs) {
      final FilterSpec spec = new FilterSpec();
      final List<ObjectSpec> objSpecList = new ArrayList<>();

      for (final ManagedObjectReference ref : refs) {
         final ObjectSpec objSpec = new ObjectSpec(ref, false, new SelectionSpec[0]);
         objSpecList.add(objSpec);
      }

      if (objSpecList.isEmpty()) {
         return null;
      }

      spec.setObjectSet(objSpecList.toArray(new ObjectSpec[0]));

      final PropertySpec propSet = new PropertySpec();

      propSet.setType(pcUtil.getTypeName(ManagedEntity.class));
      propSet.setPathSet(MANAGED_ENTITY_PROPERTIES);

      spec.setPropSet(new PropertySpec[] { propSet });

      // Unknown references still come back as entries; toManagedEntityInfo drops those whose
      // property set is null.
      spec.setReportMissingObjectsInResults(true);

      return spec;
   }

   @Override
   protected FilterSpec getFilterSpec(final List<ManagedObjectReference> refs) {
      return this.getManagedEntityFilterSpec(refs);
   }

   @Override
   protected List<ManagedEntityInfo> toEntityInfos(final VlsiSettings conSettings,
         final RetrieveResult rr) {
      // The list is sized to the raw result count, and null entries are removed at the end, so
      // three returned objects with one lacking properties give two infos.
      final List<ManagedEntityInfo> vmInfos = new ArrayList<>(rr.objects.length);

      for (final ObjectContent oc : rr.objects) {
         vmInfos.add(this.toManagedEntityInfo(conSettings, oc));
      }

      return vmInfos.stream().filter((info) -> info != null).collect(Collectors.toList());
   }

   /**
    * Returns null when the object has no property set. Otherwise the name is the last "name" value
    * seen, or null if none came back, and the key pairs the connection settings with the object
    * reference.
    */
   protected ManagedEntityInfo toManagedEntityInfo(final VlsiSettings conSettings,
         final ObjectContent oc) {
      if (oc.getPropSet() == null) {
         return null;
      }

      String name = null;

      for (final DynamicProperty prop : oc.getPropSet()) {
         switch (prop.getName()) {
            case NAME:
               name = (String) prop.getVal();
               break;
            default:
               break;
         }
      }

      return new ManagedEntityInfo(new EntityKey(conSettings, oc.getObj()), name);
   }
}
