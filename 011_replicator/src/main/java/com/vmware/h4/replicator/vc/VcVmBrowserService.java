/*
 * Lists every virtual machine under a vCenter root folder as VmInfo records by supplying a
 * property-collector filter and a result converter to the VimPCEntityRefresher base class.
 * browseVms calls the base refresh with the root folder, and the result is passed through
 * toEntityInfos, which turns each returned object's properties into a VmInfo. Templates are
 * dropped, and a VM whose properties fail to convert is logged and skipped without stopping the
 * rest. The vCenter id is not known at conversion time, so browseVms stamps it onto copies of each
 * record. For legacy vCenters a shorter property list is requested that leaves out crypto key and
 * replication config paths.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.replicator.api.inventory.ConnectionState;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.NicInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.util.VirtualDeviceHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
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
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class VcVmBrowserService extends VimPCEntityRefresher<VmInfo> {
   /**
    * Property paths as named in the VirtualMachine managed object; the switch in toEntityInfos
    * matches on these exact strings.
    */
   private static final String VM_VERSION = "config.version";
   private static final String VM_DEVICE = "config.hardware.device";
   private static final String VM_MEMORY = "config.hardware.memoryMB";
   private static final String VM_NUM_CPU = "config.hardware.numCPU";
   private static final String VM_NUM_CORES_PER_SOCKET = "config.hardware.numCoresPerSocket";
   private static final String VM_IS_TEMPLATE = "config.template";
   private static final String VM_NAME = "name";
   private static final String VM_POWER_STATE = "runtime.powerState";
   private static final String VM_CRYPTO_KEY_ID = "config.keyId.keyId";
   private static final String VM_CRYPTO_KEY_PROVIDER_ID = "config.keyId.providerId.id";
   private static final String VM_REP_CONFIG = "config.repConfig";
   private static final String VM_CONNECTION_STATE = "runtime.connectionState";

   /**
    * Full property set, including encryption key and replication config paths.
    */
   private static final String[] VM_PROPERTIES = new String[] {
       VM_VERSION, VM_DEVICE, VM_MEMORY, VM_NUM_CPU, VM_NUM_CORES_PER_SOCKET, VM_IS_TEMPLATE, VM_NAME, VM_POWER_STATE,
       VM_CRYPTO_KEY_ID, VM_CRYPTO_KEY_PROVIDER_ID, VM_REP_CONFIG, VM_CONNECTION_STATE
   };

   /**
    * Same as the full set minus crypto key and replication config, so for legacy vCenters every
    * VmInfo has a null crypto key and isHbrReplicated false.
    */
   private static final String[] VM_PROPERTIES_VC_55 = new String[] {
       VM_VERSION, VM_DEVICE, VM_MEMORY, VM_NUM_CPU, VM_NUM_CORES_PER_SOCKET, VM_IS_TEMPLATE, VM_NAME, VM_POWER_STATE,
       VM_CONNECTION_STATE
   };

   protected final VirtualDiskHelper virtualDiskHelper;
   protected final ViewManager viewManager;
   protected final ManagedObjectReference rootFolder;
   /**
    * Chooses which property list getFilterSpec requests.
    */
   protected final boolean legacyVc;
   protected final VirtualDeviceHelper virtualDeviceHelper;

   public VcVmBrowserService(int maxPollSize,
                             ResourceFactory<VcConnection, VlsiSettings> vcFactory,
                             PropertyCollectorUtil pcUtil,
                             com.vmware.h4.replicator.util.VirtualDiskHelper virtualDiskHelper,
                             com.vmware.h4.replicator.util.VirtualDeviceHelper virtualDeviceHelper,
                             ViewManager viewManager,
                             ManagedObjectReference rootFolder,
                             boolean legacyVc) {
      super(maxPollSize);
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.virtualDiskHelper = virtualDiskHelper;
      this.virtualDeviceHelper = virtualDeviceHelper;
      this.viewManager = viewManager;
      this.rootFolder = rootFolder;
      this.legacyVc = legacyVc;
   }

   /**
    * The base refresh is given only the root folder; the filter it uses covers the whole tree
    * below it, so the result holds all non-template VMs found there.
    */
   public List<VmInfo> browseVms(VlsiSettings settings, String vcId) {
      List<VmInfo> vms = new ArrayList<>();
      vms.addAll(super.refresh(settings, Collections.singletonList(rootFolder)));
      // toEntityInfos leaves the vCenter id null, so each record is rebuilt here with vcId while
      // all other fields are carried over unchanged.
      return vms.stream()
                .map(vmInfo -> new VmInfo(vmInfo.id,
                                          vcId,
                                          vmInfo.name,
                                          vmInfo.hardwareVersion,
                                          vmInfo.cpus,
                                          vmInfo.memory,
                                          vmInfo.powerState,
                                          vmInfo.disks,
                                          vmInfo.nics,
                                          vmInfo.cryptoKey,
                                          vmInfo.isHbrReplicated,
                                          vmInfo.connectionState,
                                          vmInfo.numCoresPerSocket))
                .collect(Collectors.toList());
   }


   @Override
   protected FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      // The refs argument is ignored; every call builds a fresh filter from the root folder.
      return createFilterSpec(pcUtil, rootFolder, viewManager, !legacyVc ? VM_PROPERTIES : VM_PROPERTIES_VC_55);
   }

   public static FilterSpec createFilterSpec(PropertyCollectorUtil pcUtil,
                                             ManagedObjectReference rootFolder,
                                             ViewManager viewManager,
                                             String[] vmProperties) {
      // Resolves the type names for the container view and the VM type, then delegates to the
      // overload that builds the spec.
      TypeName containerType = pcUtil.getTypeName(ContainerView.class);
      TypeName vmType = pcUtil.getTypeName(VirtualMachine.class);
      return createFilterSpec(rootFolder, viewManager, vmProperties, containerType, vmType);
   }

   public static FilterSpec createFilterSpec(ManagedObjectReference rootFolder,
                                             ViewManager viewManager,
                                             String[] vmProperties,
                                             TypeName containerType,
                                             TypeName vmType) {
      // Creates a new server-side container view on each call, recursive so VMs in nested folders
      // are included, limited to the VM type.
      ManagedObjectReference viewRef = viewManager.createContainerView(rootFolder, new TypeName[] { vmType }, true);
      TraversalSpec traversalSpec = new TraversalSpec();
      // The traversal follows the view's "view" property to reach the VMs the container holds;
      // with skip false, each VM reached is reported.
      traversalSpec.setName("traverseEntities");
      traversalSpec.setPath("view");
      traversalSpec.setSkip(false);
      traversalSpec.setType(containerType);
      ObjectSpec objSpec = new ObjectSpec(viewRef, true, new SelectionSpec[] { traversalSpec });

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setType(vmType);
      // Only the listed paths are fetched for each VM, which keeps the result limited to what
      // toEntityInfos reads.
      propertySpec.setPathSet(vmProperties);

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] { propertySpec });
      filterSpec.setObjectSet(new ObjectSpec[] { objSpec });
      // Asks the collector to report objects that could not be read in the results, not just leave
      // them out.
      filterSpec.setReportMissingObjectsInResults(true);
      return filterSpec;
   }

   @Override
   protected List<VmInfo> toEntityInfos(VlsiSettings unused, RetrieveResult rr) {
      List<VmInfo> vmInfos = new ArrayList<>();
      // Each ObjectContent is one VM; its properties arrive as name/value pairs in no guaranteed
      // order, hence the switch.
      for (ObjectContent oc : rr.objects) {
         try {
            List<DiskInfo> diskInfos = new ArrayList<>();
            List<NicInfo> nicInfos = new ArrayList<>();
            // Defaults used when a property is absent: zero CPUs and zero memory, null for the
            // other values, and not a template.
            Integer numCPU = 0;
            Integer memoryCapacity = 0;
            String hardwareVersion = null;
            Boolean isVmTemplate = false;
            String vmName = null;
            VmPowerState powerState = null;
            String cryptoKeyId = null;
            String cryptoKeyProviderId = null;
            ReplicationConfigSpec repConfig = null;
            ConnectionState connectionState = null;
            Integer numCoresPerSocket = null;
            // Controllers keyed by device key and disks keyed by the disk UUID let controller
            // details be joined to disks after the whole device list is read, since a disk can
            // appear before its controller.
            Map<Integer, VirtualController> controllers = new HashMap<>();
            Map<UUID, VirtualDisk> disksMap = new HashMap<>();

            for (DynamicProperty prop : oc.getPropSet()) {
               switch (prop.getName()) {
               case VM_DEVICE:
                  for (VirtualDevice dev : (VirtualDevice[]) prop.getVal()) {
                     if (dev instanceof VirtualDisk) {
                        VirtualDisk disk = (VirtualDisk) dev;
                        // A disk the helper cannot convert returns null and is left out of both
                        // the disk list and the UUID map; two disks with the same UUID keep only
                        // the later one in the map.
                        DiskInfo diskInfo = virtualDiskHelper.toDiskInfo(disk, oc.getObj().getValue(), null);
                        if (diskInfo != null) {
                           diskInfos.add(diskInfo);
                           disksMap.put(diskInfo.uuid, disk);
                        }
                     } else if (dev instanceof VirtualEthernetCard) {
                        nicInfos.add(virtualDeviceHelper.toNicInfo((VirtualEthernetCard) dev));
                     } else if (dev instanceof VirtualController) {
                        VirtualController controller = (VirtualController) dev;
                        controllers.put(controller.getKey(), controller);
                     }
                  }
                  break;
               case VM_VERSION:
                  hardwareVersion = (String) prop.getVal();
                  break;
               case VM_MEMORY:
                  memoryCapacity = (Integer) prop.getVal();
                  break;
               case VM_NUM_CPU:
                  numCPU = (Integer) prop.getVal();
                  break;
               case VM_NUM_CORES_PER_SOCKET:
                  numCoresPerSocket = (Integer) prop.getVal();
                  break;
               case VM_IS_TEMPLATE:
                  isVmTemplate = (Boolean) prop.getVal();
                  break;
               case VM_NAME:
                  vmName = (String) prop.getVal();
                  break;
               case VM_POWER_STATE:
                  // Maps the vSphere enum to the API enum by constant name; a name with no match
                  // throws, and that VM is skipped through the catch below.
                  powerState = VmPowerState.valueOf(((VirtualMachine.PowerState) prop.getVal()).name());
                  break;
               case VM_CRYPTO_KEY_ID:
                  cryptoKeyId = (String) prop.getVal();
                  break;
               case VM_CRYPTO_KEY_PROVIDER_ID:
                  cryptoKeyProviderId = (String) prop.getVal();
                  break;
               case VM_REP_CONFIG:
                  repConfig = (ReplicationConfigSpec) prop.getVal();
                  break;
               case VM_CONNECTION_STATE:
                  connectionState = ConnectionState.valueOf(((VirtualMachine.ConnectionState) prop.getVal()).name());
                  break;
               default:
                  break;
               }
            }
            // Templates yield no record at all, so browse results contain only regular VMs.
            if (!isVmTemplate) {
               diskInfos = diskInfos.stream()
                                    .map(disk -> {
                                       // Second pass: each disk looks up its VirtualDisk by UUID
                                       // and resolves controller details from the collected
                                       // controllers.
                                       DiskInfo.ControllerInfo controllerInfo = virtualDiskHelper.mkControllerInfo(disksMap.get(disk.uuid),
                                                                                                                    controllers);
                                       return disk.withControllerInfo(controllerInfo);
                                    })
                                    .collect(Collectors.toList());
               // vcId is left null here and filled in by browseVms; a VM counts as replicated
               // whenever any replication config is present.
               vmInfos.add(new VmInfo(oc.getObj().getValue(),
                                      null,
                                      vmName,
                                      hardwareVersion,
                                      numCPU,
                                      memoryCapacity,
                                      powerState,
                                      diskInfos,
                                      nicInfos,
                                      getVmCryptoKey(cryptoKeyId, cryptoKeyProviderId),
                                      repConfig != null,
                                      connectionState,
                                      numCoresPerSocket));
            }
         } catch (Exception e) {
            // Any failure while converting one VM is logged with its reference, and the loop moves
            // on to the next VM.
            log.warn("Unable to collect properties for vm: {}", oc.getObj(), e);
         }
      }
      return vmInfos;
   }

   public static CryptoKey getVmCryptoKey(String cryptoKeyId, String cryptoKeyProviderId) {
      // Without a key id the VM is treated as unencrypted and gets no key; a missing provider id
      // alone still yields a key with a null provider.
      if (cryptoKeyId == null) {
         return null;
      }
      return new CryptoKey(cryptoKeyId, cryptoKeyProviderId);
   }
}
