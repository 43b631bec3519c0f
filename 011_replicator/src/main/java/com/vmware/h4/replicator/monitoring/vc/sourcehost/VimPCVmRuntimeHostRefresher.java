/*
 * Asks vCenter, in one property-collector call, for the host each VM runs on and that host's
 * certificate, then pairs each VM with the certificate. initialize, the PostConstruct hook, must
 * run before getFilterSpec, because the query follows runtime.host through the traversal spec it
 * builds. getFilterSpec asks for runtime.host on VMs and config.certificate on hosts, and
 * toEntityInfos joins the two kinds of returned objects.
 */
package com.vmware.h4.replicator.monitoring.vc.sourcehost;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo.EntityKey;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public class VimPCVmRuntimeHostRefresher extends VimPCEntityRefresher<VmRuntimeHostEntityInfo>
      implements VmRuntimeHostRefresher {

   private static final String RUNTIME_HOST_PROPERTY = "runtime.host";
   private static final String HOST_CONFIG_CERT_PROPERTY = "config.certificate";

   private static final String[] VM_PROPERTIES = new String[] {RUNTIME_HOST_PROPERTY};
   private static final String[] HOST_PROPERTIES = new String[] {HOST_CONFIG_CERT_PROPERTY};

   /**
    * Both fields are set once in initialize and reused by every getFilterSpec call.
    */
   private TypeName vmTypeName;
   private TraversalSpec vmTraversalSpec;

   public VimPCVmRuntimeHostRefresher(final int maxEntitiesPerCall) {
      super(maxEntitiesPerCall);
   }

   @PostConstruct
   public void initialize() {
      vmTypeName = pcUtil.getTypeName(VirtualMachine.class);

      // Following runtime.host from a VM with skip off makes the collector also return the host
      // object, so its certificate arrives in the same result.
      vmTraversalSpec = new TraversalSpec();
      vmTraversalSpec.setPath(RUNTIME_HOST_PROPERTY);
      vmTraversalSpec.setSkip(false);
      vmTraversalSpec.setType(vmTypeName);
   }

   /**
    * There is one ObjectSpec per VM reference, and each starts the host traversal. An empty list
    * gives null instead of a filter.
    */
   @Override protected FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      List<ObjectSpec> objSpecList = refs.stream()
            .map(vmRef -> new ObjectSpec(
                  vmRef, false, new SelectionSpec[] { vmTraversalSpec }))
            .collect(Collectors.toList());

      if (objSpecList.isEmpty()) {
         return null;
      }

      PropertySpec hostProperties = new PropertySpec();
      hostProperties.setType(pcUtil.getTypeName(HostSystem.class));
      hostProperties.setPathSet(HOST_PROPERTIES);
      // With all set to false, only the listed path is returned for each type.
      hostProperties.setAll(false);

      PropertySpec vmProperties = new PropertySpec();
      vmProperties.setType(pcUtil.getTypeName(VirtualMachine.class));
      vmProperties.setPathSet(VM_PROPERTIES);
      vmProperties.setAll(false);

      FilterSpec vmSpec = new FilterSpec();
      // Both property specs sit in one filter, so the result mixes VM objects carrying
      // runtime.host with host objects carrying config.certificate.
      vmSpec.setPropSet(new PropertySpec[] { vmProperties, hostProperties });
      vmSpec.setObjectSet(objSpecList.toArray(new ObjectSpec[0]));
      vmSpec.setReportMissingObjectsInResults(true);

      return vmSpec;
   }

   /**
    * Builds two lookup maps in one pass and then joins them. For example, vm1 and vm2 both on h1
    * give vm1→h1, vm2→h1 and h1→cert, so both infos carry h1's certificate. A VM whose host is
    * absent from the result gets a null certificate, and a VM with no runtime.host entry gets no
    * info. Output order follows HashMap iteration, not the input list.
    */
   @Override protected List<VmRuntimeHostEntityInfo> toEntityInfos(VlsiSettings conSettings, RetrieveResult rr) {
      Map<ManagedObjectReference, ManagedObjectReference> vmToHost = new HashMap<>();
      Map<ManagedObjectReference, byte[]> hostToCert = new HashMap<>();

      for (final ObjectContent oc : rr.objects) {
         // missing objects are reported without properties
         if (oc.getPropSet() == null) {
            continue;
         }
         for (final DynamicProperty prop : oc.getPropSet()) {
            switch (prop.getName()) {
                  case RUNTIME_HOST_PROPERTY:
                     vmToHost.put(oc.getObj(), (ManagedObjectReference) prop.getVal());
                     break;
                  case HOST_CONFIG_CERT_PROPERTY:
                     hostToCert.put(oc.getObj(), (byte[]) prop.getVal());
                     break;
                  default:
                     break;
            }
         }
      }

      return vmToHost.entrySet().stream()
            .map(e -> new VmRuntimeHostEntityInfo(
                  new EntityKey(conSettings, e.getKey()),
                  hostToCert.get(e.getValue())))
            .collect(Collectors.toList());
   }
}
