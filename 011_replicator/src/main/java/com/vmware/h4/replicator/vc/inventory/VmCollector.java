/*
 * Lists virtual machines by name under the root given as the first reference, using the same
 * refresher flow as the inventory collector. getFilterSpec builds the query, and toEntityInfos
 * maps each returned object to an inventory item. Building the view and the filter is handed to
 * VcVmBrowserService.createFilterSpec, together with the view manager, the container view and
 * virtual machine type names and the name property.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.VcVmBrowserService;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class VmCollector extends VimPCEntityRefresher<VcInventoryItem> {
   private static final String[] PROPERTIES = new String[]{"name"};
   private final VcConnection vc;

   public VmCollector(VcConnection vc, ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
      super(1);
      this.vc = vc;
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
   }

   /**
    * Returns null for a null or empty list; otherwise only the first reference is used as the root
    * and any further references are ignored.
    */
   @Override
   protected FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      if (refs != null && !refs.isEmpty()) {
         ManagedObjectReference rootFolderRef = refs.get(0);
         TypeName containerType = this.pcUtil.getTypeName(ContainerView.class);
         TypeName vmType = this.pcUtil.getTypeName(VirtualMachine.class);
         // A view manager stub is created on every call from the connection's service content.
         ViewManager viewManager = (ViewManager)this.vc.createStub(ViewManager.class, this.vc.getContent().getViewManager());
         return VcVmBrowserService.createFilterSpec(rootFolderRef, viewManager, PROPERTIES, containerType, vmType);
      } else {
         return null;
      }
   }

   /**
    * No objects are filtered out here, so each returned object must carry a property set whose
    * first value is the name.
    */
   @Override
   protected List<VcInventoryItem> toEntityInfos(VlsiSettings conSettings, RetrieveResult pcResult) {
      return Arrays.stream(pcResult.getObjects()).map(this::convert).collect(Collectors.toList());
   }

   private VcInventoryItem convert(ObjectContent obj) {
      String name = (String)obj.getPropSet()[0].getVal();
      // VM items carry no parent id; the type string must name a VcEntityType constant or valueOf
      // throws.
      return new VcInventoryItem(obj.getObj().getValue(), VcEntityType.valueOf(obj.getObj().getType()), null, name, null);
   }
}
