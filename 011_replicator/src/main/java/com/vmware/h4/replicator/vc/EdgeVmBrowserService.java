/*
 * Scans the virtual machines under a root folder and keeps only powered-on autonomous edge
 * appliances. The refresher base class drives polling. It asks getFilterSpec which objects and
 * properties to read, then passes each retrieve result to toEntityInfos. toEntityInfos turns every
 * object's property set into one record, or into nothing when the VM fails a check. A VM is kept
 * only when it is powered on, its product name equals the one given at construction, its vendor
 * equals the fixed vendor string, and one of its vApp properties flags it as an autonomous edge.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeVmInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vApp.ProductInfo;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Get powered on autonomous edge VMs for a VC
 */
public class EdgeVmBrowserService extends VimPCEntityRefresher<AutonomousEdgeVmInfo> {

   /**
    * Each path here doubles as a case label in toEntityInfos, so the property names the collector
    * returns are matched against these exact strings.
    */
   private static final String VM_NAME = "name";
   private static final String VM_POWER_STATE_PROPERTY = "runtime.powerState";
   private static final String VM_SUMMARY_CONFIG_PRODUCT = "summary.config.product";
   private static final String VM_SUMMARY_GUEST = "summary.guest";
   private static final String VM_CONFIG_OVF_PROPERTIES = "config.vAppConfig.property";
   /**
    * Compared with equals, so the vendor must match exactly, including case and punctuation.
    */
   private static final String VMWARE_VENDOR = "VMware, Inc";
   /**
    * Id of the vApp property whose value must parse as true for the VM to count as an autonomous
    * edge.
    */
   private static final String AUTONOMOUS_EDGE_PROPERTY_ID = "is_autonomous_edge";

   /**
    * Only these paths are fetched. A path left out would never reach the switch, so its local
    * would stay null and the checks that use it would fail.
    */
   private static final String[] VM_PROPERTIES =
         new String[] {
               VM_NAME, VM_POWER_STATE_PROPERTY, VM_SUMMARY_CONFIG_PRODUCT, VM_SUMMARY_GUEST,
               VM_CONFIG_OVF_PROPERTIES};

   protected final ViewManager viewManager;
   protected final ManagedObjectReference rootFolder;
   /**
    * Product name that a VM's summary.config.product.name must equal. toEntityInfos declares a
    * local with the same name, so it reads this field through this.productName.
    */
   protected final String productName;

   public EdgeVmBrowserService(
         int maxPollSize,
         ResourceFactory<VcConnection, VlsiSettings> vcFactory,
         PropertyCollectorUtil pcUtil,
         ViewManager viewManager,
         ManagedObjectReference rootFolder,
         String productName) {
      super(maxPollSize);
      // vcFactory and pcUtil belong to the superclass and are assigned here rather than passed to
      // super.
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.viewManager = viewManager;
      this.rootFolder = rootFolder;
      this.productName = productName;
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(
         final List<ManagedObjectReference> refs) {
      // The refs argument is not used: the spec always covers the whole view built from rootFolder
      // through viewManager.
      return VcVmBrowserService.createFilterSpec(pcUtil, rootFolder, viewManager, VM_PROPERTIES);
   }

   @Override
   protected List<AutonomousEdgeVmInfo> toEntityInfos(
         final VlsiSettings unused,
         final PropertyCollector.RetrieveResult rr) {
      final List<AutonomousEdgeVmInfo> vmInfos = new ArrayList<>();
      for (final PropertyCollector.ObjectContent oc : rr.objects) {
         // Each VM is handled inside its own try. A bad cast, a null product or guest summary, or
         // an unmapped power-state name skips only that VM with a warning.
         try {
            String vmName = null;
            VmPowerState powerState = null;
            String productName = null;
            String productVendor = null;
            String ipAddress = null;
            ProductInfo productInfo;
            Summary.GuestSummary guestSummary;
            PropertyInfo[] vmProperties = null;

            // Properties missing from the set leave their locals null. Names not in the switch are
            // ignored because there is no default case.
            for (final DynamicProperty prop : oc.getPropSet()) {
               switch (prop.getName()) {
                  case VM_NAME:
                     vmName = (String) prop.getVal();
                     break;
                  case VM_POWER_STATE_PROPERTY:
                     // Maps across enums by constant name. valueOf throws IllegalArgumentException
                     // if VmPowerState has no constant of that name, and the catch below handles
                     // it.
                     powerState = VmPowerState.valueOf(((VirtualMachine.PowerState) prop.getVal()).name());
                     break;
                  case VM_SUMMARY_CONFIG_PRODUCT:
                     productInfo = (ProductInfo) prop.getVal();
                     productName = productInfo.name;
                     productVendor = productInfo.vendor;
                     break;
                  case VM_SUMMARY_GUEST:
                     guestSummary = (Summary.GuestSummary) prop.getVal();
                     ipAddress = guestSummary.ipAddress;
                     break;
                  case VM_CONFIG_OVF_PROPERTIES:
                     vmProperties = (PropertyInfo[]) prop.getVal();
                     break;
               }
            }

            // Boolean.valueOf(String) is true only for "true" in any case, so "TRUE" passes while
            // "yes" or a null value does not. One matching entry among several with the same id is
            // enough.
            final boolean isAutonomousEdge = vmProperties != null
                  && Arrays.stream(vmProperties)
                  .filter(p -> AUTONOMOUS_EDGE_PROPERTY_ID.equals(p.id))
                  .anyMatch(p -> Boolean.TRUE.equals(Boolean.valueOf(p.value)));

            // Each equals is called on a non-null constant or field, so a null local yields false
            // instead of throwing.
            if (VmPowerState.poweredOn.equals(powerState) && this.productName.equals(productName) && VMWARE_VENDOR.equals(productVendor) && isAutonomousEdge) {
               // The record takes the managed object id string, the name and the guest IP. The IP
               // may be null if the guest summary had none.
               vmInfos.add(new AutonomousEdgeVmInfo(oc.getObj().getValue(), vmName, ipAddress));
            }
         } catch (Exception e) {
            log.warn("Unable to collect properties for vm: {}", oc.getObj(), e);
         }
      }
      // Empty when no VM matched or every VM failed.
      return vmInfos;
   }
}
