/*
 * Gives VMs from four sources one shape: VirtualMachineDetails, VmInfo, a vCloud VmType, and a
 * SeedVm resolved through the vCenter inventory browser. Each wrapper holds an id, an optional
 * vCenter id, a name and a lazily computed disk list. The supplier fills the list on the first
 * evaluateDisks call and the result is cached, so getDisks returns null before that call.
 */
package com.vmware.h4.cloud.replication.seed;

import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.peer.VcenterInventoryBrowser;
import com.vmware.h4.cloud.vcloud.VmHardwareHelper;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class VmWrapper {

    public final String id;
    public final String vcId;
    public final String name;

    private List<DiskWrapper> disks;
    public final Supplier<List<DiskWrapper>> disksEvaluator;

    public VmWrapper(String id, String vcId, String name, Supplier<List<DiskWrapper>> disksEvaluator) {
        this.id = id;
        this.vcId = vcId;
        this.name = name;
        this.disksEvaluator = disksEvaluator;
    }

    /**
     * If the supplier returns null because the source has no disks list, disks stays null and the
     * supplier runs again on the next call.
     */
    public void evaluateDisks() {
        if (disks == null) {
            disks = disksEvaluator.get();
        }
    }

    public List<DiskWrapper> getDisks() {
        return disks;
    }

    public static VmWrapper fromVirtualMachineDetails (VirtualMachineDetails vm) {
        // Disks are evaluated at once, so the list reflects vm.disks as it is at construction.
        VmWrapper result = new VmWrapper(vm.id, null, vm.name, () -> vm.disks != null ? vm.disks.stream().map(DiskWrapper::fromVmDisk).collect(Collectors.toList()) : null);
        result.evaluateDisks();
        return result;
    }

    public static VmWrapper fromVmInfo (VmInfo vm) {
        VmWrapper result = new VmWrapper(vm.id, null, vm.name, () -> vm.disks != null ? vm.disks.stream().map(DiskWrapper::fromDiskInfo).collect(Collectors.toList()) : null);
        result.evaluateDisks();
        return result;
    }

    /**
     * This is the only factory that leaves disks unevaluated, which defers the hardware fetch
     * through hwHelper. Callers must call evaluateDisks before getDisks, or they get null.
     */
    public static VmWrapper fromVmType (VmType vm, String seedVappId, VmHardwareHelper hwHelper) {
        return new VmWrapper(VcdApiUtil.urn2id(vm.getId()), null, vm.getName(), () -> {
            VirtualMachineDetails vmDetails = hwHelper.getVirtualHardware(null, seedVappId, false, null, null, vm);
            return vmDetails.disks != null ? vmDetails.disks.stream().map(DiskWrapper::fromVmDisk).collect(Collectors.toList()) : null;
        });
    }

    /**
     * This is the only factory that sets vcId. The inventory lookup runs immediately, and its
     * VmInfo provides the id and name instead of the SeedVm.
     */
    public static VmWrapper fromSeedVm (SeedVm vm, String destSite, VcenterInventoryBrowser vcenterInventoryBrowser) {
        VmInfo vmInfo = vcenterInventoryBrowser.getVm(destSite, vm.vcId,vm.moId);
        VmWrapper result = new VmWrapper(vmInfo.id, vm.vcId, vmInfo.name, () -> vmInfo.disks != null ? vmInfo.disks.stream().map(DiskWrapper::fromDiskInfo).collect(Collectors.toList()) : null);
        result.evaluateDisks();
        return result;
    }
}
