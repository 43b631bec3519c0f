/*
 * Reads each VM's devices, memory, CPU layout, power state, name, guest OS and hardware version
 * through the server's property collector and builds one VmEntityInfo per VM. The base refresher
 * calls getFilterSpec with a batch of VM references and toEntityInfos with the result.
 * toEntityInfos drops objects without a property set and converts the rest with toVmEntityInfo,
 * which walks the device list for disks and network cards. Disk conversion is handed to the
 * injected VirtualDiskHelper.
 */
package com.vmware.h4.replicator.monitoring.vc.vm;

import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VimPCVmRefresher 
        extends VimPCEntityRefresher<VmEntityInfo>
        implements VmRefresher
{
    private static final Logger log = 
        LoggerFactory.getLogger(VimPCVmRefresher.class);
    private static final String VM_DEVICE_PROPERTY =
            "config.hardware.device";
    private static final String VM_MEMORY_PROPERTY =
            "config.hardware.memoryMB";
    private static final String VM_NUM_CPU_PROPERTY =
            "config.hardware.numCPU";
    private static final String VM_NUM_CORES_PER_SOCKET_PROPERTY =
            "config.hardware.numCoresPerSocket";
    private static final String VM_POWER_STATE_PROPERTY =
            "runtime.powerState";
    private static final String VM_NAME = "name";
    private static final String VM_GUEST_OS = "config.guestFullName";
    private static final String VM_HARDWARE_VERSION = "config.version";
    
    /**
     * Paths requested for every VM; each is matched by a case in toVmEntityInfo that uses the same
     * constant.
     */
    private static final String[] VM_PROPERTIES = {
            VM_DEVICE_PROPERTY,
            VM_MEMORY_PROPERTY,
            VM_NUM_CPU_PROPERTY,
            VM_NUM_CORES_PER_SOCKET_PROPERTY,
            VM_POWER_STATE_PROPERTY,
            VM_NAME,
            VM_GUEST_OS,
            VM_HARDWARE_VERSION
    };

    /**
     * Converts each VirtualDisk device into a DiskInfo; when it returns null, that disk is
     * dropped.
     */
    private VirtualDiskHelper virtualDiskHelper;
    
    public VimPCVmRefresher(
            int maxEntitiesPerCall, 
            VirtualDiskHelper virtualDiskHelper)
    {
        super(maxEntitiesPerCall);
        this.virtualDiskHelper = virtualDiskHelper;
    }
    
    /**
     * Builds one ObjectSpec per reference, with skip false and no selection specs, so only the
     * listed VMs are read and no links are followed. An empty list yields null rather than a spec.
     */
    protected PropertyCollector.FilterSpec getVcVmFilterSpec(List< ManagedObjectReference> vmRefs)
    {
        PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
        
        List<PropertyCollector.ObjectSpec> objSpecList = new ArrayList<>();
        
        vmRefs.forEach(vmRef ->
        {
            PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(vmRef, false,
                new PropertyCollector.SelectionSpec[] {});
            objSpecList.add(objSpec);
        });
        if (objSpecList.isEmpty())
        {
            return null;
        }
        spec.setObjectSet(objSpecList.toArray(new PropertyCollector.ObjectSpec[0]));
        
        PropertyCollector.PropertySpec propSet = new PropertyCollector.PropertySpec();
        // Restricts the requested paths to VirtualMachine objects.
        propSet.setType(pcUtil.getTypeName(VirtualMachine.class));
        propSet.setPathSet(VM_PROPERTIES);
        
        spec.setPropSet(new PropertyCollector.PropertySpec[] { propSet });
        // Asks the collector to report VMs that no longer exist as entries in the result rather
        // than fail the call; toEntityInfos relies on this to drop them.
        spec.reportMissingObjectsInResults = true;
        
        return spec;
    }
    
    @Override
    protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs)
    {
        return getVcVmFilterSpec(refs);
    }
    
    @Override
    protected List<VmEntityInfo> toEntityInfos(
        VlsiSettings conSettings, 
        PropertyCollector.RetrieveResult rr)
    {
        // Sized for every returned object, although skipped objects leave the list shorter; order
        // follows rr.objects.
        List<VmEntityInfo> vmInfos = new ArrayList<>(rr.objects.length);
        
        for (PropertyCollector.ObjectContent oc : rr.objects)
        {
            // A VM deleted before the refresh comes back without a property set; it is left out,
            // so it counts as missing.
            if (oc.getPropSet() == null)
            {
                continue;
            }
            vmInfos.add(toVmEntityInfo(conSettings, oc));
        }
        return vmInfos;
    }

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    protected VmEntityInfo toVmEntityInfo(VlsiSettings conSettings, PropertyCollector.ObjectContent oc)
    {
        // Numeric fields start at 0 rather than null, so a missing CPU, core or memory value reads
        // as 0. Power state and the strings stay null when missing.
        List<DiskInfo> diskInfos = new ArrayList<>();
        List<SourceNicInfo> nicInfos = new ArrayList<>();
        Integer numCPU = 0;
        Integer coresPerSocket = 0;
        Integer memoryCapacity = 0;
        VirtualMachine.PowerState powerState = null;
        String vmName = null;
        String vmGuestOs = null;
        String hardwareVersion = null;

        // Property names outside VM_PROPERTIES fall through to the default case and are ignored.
        for (DynamicProperty prop : oc.getPropSet())
        {
            switch(prop.getName()) {
                case VM_DEVICE_PROPERTY:
                    // Only disks and Ethernet cards are kept. A device list of a disk, a
                    // controller and a NIC gives one SourceNicInfo and, if the helper returns one,
                    // one DiskInfo.
                    for (VirtualDevice dev : (VirtualDevice[]) prop.getVal())
                    {
                        if (dev instanceof VirtualDisk)
                        {
                            final DiskInfo diskInfo =
                                virtualDiskHelper.toDiskInfo(
                                    (VirtualDisk) dev, oc.getObj().getValue(), null);
                            if (diskInfo != null)
                            {
                                diskInfos.add(diskInfo);
                            }
                        }
                        else if (dev instanceof VirtualEthernetCard)
                        {
                            VirtualEthernetCard nic = (VirtualEthernetCard)dev;
                            // Each network card is recorded by its device key and MAC address.
                            nicInfos.add(
                                new SourceNicInfo(nic.key, nic.macAddress));
                        }
                    }
                    break;
                case VM_MEMORY_PROPERTY:
                    memoryCapacity = (Integer) prop.getVal();
                    break;
                case VM_NUM_CPU_PROPERTY:
                    numCPU = (Integer) prop.getVal();
                    break;
                case VM_NUM_CORES_PER_SOCKET_PROPERTY:
                    // Ends up in the VmEntityInfo field named numCoresPerCPU.
                    coresPerSocket = (Integer) prop.getVal();
                    break;
                case VM_POWER_STATE_PROPERTY:
                    powerState = (VirtualMachine.PowerState) prop.getVal();
                    break;
                case VM_NAME:
                    vmName = (String) prop.getVal();
                    break;
                case VM_GUEST_OS:
                    vmGuestOs = (String) prop.getVal();
                    break;
                case VM_HARDWARE_VERSION:
                    hardwareVersion = (String) prop.getVal();
                    break;
                default:
                    break;
            }
        }
        
        // The key is built from the connection settings and the VM reference, the same way task
        // keys are built.
        return new VmEntityInfo(
                new EntityInfo.EntityKey(conSettings, oc.getObj()), 
                diskInfos, 
                nicInfos, 
                numCPU,
                coresPerSocket,
                memoryCapacity,
                powerState,
                vmName,
                vmGuestOs,
                hardwareVersion);
    }
}
