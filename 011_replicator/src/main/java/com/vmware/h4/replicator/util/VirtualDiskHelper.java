/*
 * Reads vSphere virtual disk devices into the replicator's disk descriptions and sets disk UUIDs
 * through the VirtualDiskManager. Lookups from a VirtualDisk start at
 * getFileBackingInfoFromVirtualDisk, which rejects non-file backings, then branch on the concrete
 * backing class for UUID, change id, content id, crypto key and type. getDiskPath, getDiskName and
 * getDatastoreId follow the parent chain to its base through getBaseDisk, while toVmDiskInfo and
 * the type, UUID and change id lookups read the disk's own backing. setDiskUuid first asks vCenter
 * for the base disk path through a waited task, then writes the UUID there.
 */
package com.vmware.h4.replicator.util;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.util.UUIDUtil;
import com.vmware.h4.replicator.api.exceptions.FailedToSetDiskUuidException;
import com.vmware.h4.replicator.api.exceptions.NotSupportedDiskBackingException;
import com.vmware.h4.replicator.api.h4dm.VmDiskInfo;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.CryptoSpecEncrypt;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.TaskHelper;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VirtualDiskHelper {

    private static final Logger log = LoggerFactory.getLogger(VirtualDiskHelper.class);

    /**
     * Turns a failed vCenter task's error into the exception that getBaseDiskPath throws.
     */
    @Autowired
    protected ExceptionConversionService exceptionConverter;

    @Autowired
    protected DatastoreHelper datastoreHelper;

    /**
     * diskUuid must be non-null. An empty string is passed through as is, and anything else is
     * converted to the disk manager format first. The UUID is written to the path returned by
     * getBaseDiskPath, not to diskPath itself. Checked faults and interruption become
     * FailedToSetDiskUuidException carrying the formatted UUID, and their cause is not kept.
     */
    public void setDiskUuid(VcConnection vcConn, String diskPath, ManagedObjectReference dc, String diskUuid) {
        String uuidInDiskMgrFormat = diskUuid.isEmpty() ? diskUuid : UUIDUtil.packetToDiskMgrFormat(diskUuid);
        // The stub is bound to the VirtualDiskManager reference from the connection's service
        // content.
        VirtualDiskManager vdmStub = (VirtualDiskManager) vcConn.createStub(
                VirtualDiskManager.class, vcConn.getContent().getVirtualDiskManager());
        try {
            String baseDiskPath = getBaseDiskPath(vcConn, diskPath, dc, vdmStub);
            vdmStub.setVirtualDiskUuid(baseDiskPath, dc, uuidInDiskMgrFormat);
        } catch (FileFault | InvalidDatastore | InterruptedException e) {
            throw new FailedToSetDiskUuidException(uuidInDiskMgrFormat);
        }
    }

    /**
     * Returns null when the backing has no UUID, and UUID.fromString throws
     * IllegalArgumentException if the stored text is not in standard UUID form.
     */
    public UUID getDiskUUID(VirtualDevice.BackingInfo backing) {
        String uuidAsString = getDiskUUIDAsString(backing);
        return !StringUtils.isEmpty(uuidAsString) ? UUID.fromString(uuidAsString) : null;
    }

    /**
     * Only five backing kinds expose a UUID. Every other kind, and a null UUID, gives the empty
     * string, so the result is never null.
     */
    public String getDiskUUIDAsString(VirtualDevice.BackingInfo backing) {
        String uuid = null;

        if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            uuid = ((VirtualDisk.SparseVer2BackingInfo) backing).getUuid();
        } else if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
            uuid = ((VirtualDisk.FlatVer2BackingInfo) backing).getUuid();
        } else if (backing instanceof VirtualDisk.RawDiskVer2BackingInfo) {
            uuid = ((VirtualDisk.RawDiskVer2BackingInfo) backing).getUuid();
        } else if (backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            uuid = ((VirtualDisk.RawDiskMappingVer1BackingInfo) backing).getUuid();
        } else if (backing instanceof VirtualDisk.SeSparseBackingInfo) {
            uuid = ((VirtualDisk.SeSparseBackingInfo) backing).getUuid();
        }

        return uuid == null ? "" : uuid;
    }

    public String getDiskName(VirtualDisk disk) {
        return datastoreHelper.getFileNameFromPath(getDiskPath(disk));
    }

    /**
     * Returns the file name of the base disk at the end of the parent chain, not of the disk's
     * current backing.
     */
    public String getDiskPath(VirtualDisk disk) {
        return getBaseDisk(getFileBackingInfoFromVirtualDisk(disk)).getFileName();
    }
    
    /**
     * Uses the datastore of the base disk rather than that of the disk's current backing.
     */
    public String getDatastoreId(VirtualDisk disk) {
        return getBaseDisk(getFileBackingInfoFromVirtualDisk(disk)).datastore.getValue();
    }

    /**
     * Unlike getDiskPath, the type comes from the disk's own backing, not from the base of the
     * chain. The result is the enum constant name, for example thin.
     */
    public String getDiskType(VirtualDisk disk) {
        return getDiskType(getFileBackingInfoFromVirtualDisk(disk)).name();
    }

    /**
     * Recurses once per parent link, and a backing with no recognised parent is its own base.
     * Example: a backing B whose parent is A, where A has no parent, gives A.
     */
    public VirtualDevice.FileBackingInfo getBaseDisk(VirtualDevice.FileBackingInfo backingInfo) {
        VirtualDevice.FileBackingInfo parent = getDiskParent(backingInfo);
        return parent == null ? backingInfo : getBaseDisk(parent);
    }

    /**
     * Only four backing kinds are checked for a parent. Any other, such as RawDiskVer2, is treated
     * as having none and gives null.
     */
    protected VirtualDevice.FileBackingInfo getDiskParent(VirtualDevice.FileBackingInfo backingInfo) {
        Object o = null;
        if (backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            o = ((VirtualDisk.RawDiskMappingVer1BackingInfo) backingInfo).getParent();
        } else if (backingInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
            o = ((VirtualDisk.FlatVer2BackingInfo) backingInfo).getParent();
        } else if (backingInfo instanceof VirtualDisk.SeSparseBackingInfo) {
            o = ((VirtualDisk.SeSparseBackingInfo) backingInfo).getParent();
        } else if (backingInfo instanceof VirtualDisk.SparseVer2BackingInfo) {
            o = ((VirtualDisk.SparseVer2BackingInfo) backingInfo).getParent();
        }
        return (VirtualDevice.FileBackingInfo) o;
    }

    /**
     * Starts at preallocated and changes it only for recognised backings, so unknown or null
     * backings also report preallocated.
     */
    public VirtualDiskManager.VirtualDiskType getDiskType(VirtualDevice.BackingInfo backing) {
        VirtualDiskManager.VirtualDiskType diskType = VirtualDiskManager.VirtualDiskType.preallocated;

        if (backing instanceof VirtualDisk.SparseVer1BackingInfo) {
            diskType = VirtualDiskManager.VirtualDiskType.thin;
        } else if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            diskType = VirtualDiskManager.VirtualDiskType.thin;
        } else if (backing instanceof VirtualDisk.FlatVer1BackingInfo) {
            // stays preallocated
        } else if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
            VirtualDisk.FlatVer2BackingInfo flatVer2BackingInfo = (VirtualDisk.FlatVer2BackingInfo) backing;
            // Null flags count as false through Boolean.TRUE.equals, and thinProvisioned wins over
            // eagerlyScrub. Thin true with scrub true gives thin, thin null with scrub true gives
            // eagerZeroedThick, and both null give preallocated.
            diskType = Boolean.TRUE.equals(flatVer2BackingInfo.getThinProvisioned()) ? VirtualDiskManager.VirtualDiskType.thin :
                Boolean.TRUE.equals(flatVer2BackingInfo.getEagerlyScrub()) ? VirtualDiskManager.VirtualDiskType.eagerZeroedThick :
                    VirtualDiskManager.VirtualDiskType.preallocated;
        } else if (backing instanceof VirtualDisk.SeSparseBackingInfo) {
            diskType = VirtualDiskManager.VirtualDiskType.seSparse;
        } else if (backing instanceof VirtualDisk.PartitionedRawDiskVer2BackingInfo ||
            backing instanceof VirtualDisk.RawDiskVer2BackingInfo) {
            // stays preallocated
        } else if (backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            VirtualDisk.RawDiskMappingVer1BackingInfo rawDiskMappingInfo = (VirtualDisk.RawDiskMappingVer1BackingInfo) backing;
            String compatibilityMode = rawDiskMappingInfo.getCompatibilityMode();
            // A missing mode leaves the type preallocated. A string that is not a
            // CompatibilityMode constant makes valueOf throw IllegalArgumentException.
            if (null != compatibilityMode) {
                VirtualDiskOption.CompatibilityMode enCompMode = VirtualDiskOption.CompatibilityMode.valueOf(compatibilityMode);
                switch (enCompMode) {
                    case virtualMode:
                        diskType = VirtualDiskManager.VirtualDiskType.rdm;
                        break;
                    case physicalMode:
                        diskType = VirtualDiskManager.VirtualDiskType.rdmp;
                        break;
                }
            }
        }

        return diskType;
    }

    /**
     * Runs queryVirtualDiskInfo with the include-parents flag set and blocks until the task ends.
     * On success it returns the unit name of the first entry in the result array. Any other final
     * state throws the converted task error, and an interruption while waiting propagates as
     * InterruptedException.
     */
    public String getBaseDiskPath(VcConnection vcConn, String diskPath, ManagedObjectReference dc,
                                  VirtualDiskManager vdmStub) throws FileFault, InvalidDatastore, InterruptedException {
        ManagedObjectReference taskRef = vdmStub.queryVirtualDiskInfo(diskPath, dc, true);
        TaskHelper.TaskResult result = TaskHelper.waitForTask(vcConn, taskRef);
        TaskInfo taskInfo = result.getTask().getInfo();
        if (taskInfo.state == TaskInfo.State.success) {
            return ((VirtualDiskManager.VirtualDiskInfo[]) taskInfo.getResult())[0].getUnit().getName();
        } else {
            throw exceptionConverter.convert(taskInfo.getError());
        }
    }

    /**
     * Wraps the backing's key id in an encrypt spec, or returns null when extractCryptoKeyId finds
     * none.
     */
    public CryptoSpecEncrypt toCryptoSpecEncrypt(VirtualDevice.FileBackingInfo backing) {
        CryptoKeyId cryptoKeyId = extractCryptoKeyId(backing);

        if (cryptoKeyId != null) {
            return new CryptoSpecEncrypt(cryptoKeyId);
        }

        return null;
    }

    /**
     * Copies the key id and its provider id into the replicator's CryptoKey, or returns null when
     * no key id is found.
     */
    public CryptoKey getDiskCryptoKey(VirtualDevice.BackingInfo backing) {
        CryptoKeyId keyId = extractCryptoKeyId(backing);

        if (keyId != null) {
            return new CryptoKey(keyId.keyId, keyId.providerId.id);
        }

        return null;
    }

    /**
     * Only flat ver2, SE sparse and sparse ver2 backings are read. Every other backing, including
     * raw device mappings, gives null.
     */
    private CryptoKeyId extractCryptoKeyId(VirtualDevice.BackingInfo backing) {
        if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
            return ((VirtualDisk.FlatVer2BackingInfo) backing).keyId;
        } else if (backing instanceof VirtualDisk.SeSparseBackingInfo) {
            return ((VirtualDisk.SeSparseBackingInfo) backing).keyId;
        } else if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            return ((VirtualDisk.SparseVer2BackingInfo) backing).keyId;
        }

        return null;
    }

    /**
     * Example: capacityInBytes null and capacityInKB 2048 give 2048 * 1024 = 2097152 bytes. When
     * the byte value is set, it is used as is.
     */
    public long getDiskCapacity(VirtualDisk disk) {
        // "capacityInBytes" may not be filled, in which case only "capacityInKB" is used.
        return disk.getCapacityInBytes() == null ? disk.getCapacityInKB() * 1024L : disk.getCapacityInBytes().longValue();
    }

    public String getChangeId(VirtualDevice.FileBackingInfo backingInfo) {
        if (backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            return ((VirtualDisk.RawDiskMappingVer1BackingInfo) backingInfo).getChangeId();
        } else if (backingInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
            return ((VirtualDisk.FlatVer2BackingInfo) backingInfo).getChangeId();
        } else if (backingInfo instanceof VirtualDisk.SeSparseBackingInfo) {
            return ((VirtualDisk.SeSparseBackingInfo) backingInfo).getChangeId();
        } else if (backingInfo instanceof VirtualDisk.SparseVer2BackingInfo) {
            return ((VirtualDisk.SparseVer2BackingInfo) backingInfo).getChangeId();
        }

        return null;
    }

    /**
     * Unlike toDiskInfo, the path and name here come from the disk's own backing rather than the
     * base disk. The disk is returned even when its UUID is null, and controller details are
     * included. Throws NotSupportedDiskBackingException for a non-file backing.
     */
    public VmDiskInfo toVmDiskInfo(VirtualDisk disk, Map<Integer, VirtualController> controllers) {
        VirtualDevice.FileBackingInfo backingInfo = getFileBackingInfoFromVirtualDisk(disk);
        int diskKey = disk.getKey();
        long capacity = getDiskCapacity(disk);
        String diskType = getDiskType(backingInfo).name();
        String diskPath = backingInfo.getFileName();
        String diskName = datastoreHelper.getFileNameFromPath(diskPath);
        UUID uuid = getDiskUUID(backingInfo);
        String changeId = getChangeId(backingInfo);

        return new VmDiskInfo(diskKey, capacity, diskType, diskName, uuid, null, diskPath, changeId,
                mkControllerInfo(disk, controllers));
    }

    /**
     * The controller key and unit number come from the disk itself, and controllers must be keyed
     * by device key, as mapControllersByKey produces.
     */
    public DiskInfo.ControllerInfo mkControllerInfo(VirtualDisk disk, Map<Integer, VirtualController> controllers) {
        return mkControllerInfo(disk.getControllerKey(), disk.getUnitNumber(), controllers);
    }

    public DiskInfo.ControllerInfo mkControllerInfo(int diskControllerKey, int diskControllerSlot, Map<Integer, VirtualController> controllers) {
        // A key missing from the map yields null, and the getClass call below then throws
        // NullPointerException.
        VirtualController controller = controllers.get(diskControllerKey);
        Class<?> controllerClass = controller.getClass();
        String type;
        // The checks accept subclasses, so concrete controller classes map to their family name.
        // Example: a disk on a SCSI controller with bus number 0 at unit 1 gives (scsi, 0, 1).
        if(VirtualNVMEController.class.isAssignableFrom(controllerClass)) {
            type = "nvme";
        } else if(VirtualSATAController.class.isAssignableFrom(controllerClass)) {
            type = "sata";
        } else if(VirtualSCSIController.class.isAssignableFrom(controllerClass)) {
            type = "scsi";
        } else if(VirtualIDEController.class.isAssignableFrom(controllerClass)) {
            type = "ide";
        } else {
            log.error("Can not determine the disk controller for disk with controllerKey = {}, {}", diskControllerKey, controller);
            throw new RuntimeException("Unknown disk controller type");
        }
        return new DiskInfo.ControllerInfo(type, controller.getBusNumber(), diskControllerSlot);
    }

    /**
     * vmId and vcId are used only for the warning. Returns null for a disk with no UUID, so
     * callers must skip nulls, and the crypto key and content id may themselves be null.
     */
    public DiskInfo toDiskInfo(VirtualDisk disk, String vmId, String vcId) {
        int diskKey = disk.getKey();
        long capacity = getDiskCapacity(disk);
        String diskType = getDiskType(disk);
        String diskName = getDiskName(disk);
        UUID uuid = getDiskUUID(disk.getBacking());
        if (uuid != null) {
            CryptoKey cryptoKey = getDiskCryptoKey(disk.getBacking());
            return new DiskInfo(diskKey, capacity, diskType, diskName, uuid, cryptoKey, null, getContentId(disk));
        } else {
            log.warn("Found disk with key {} in VM {} (VC {}) with missing disk UUID. Skipping it!", diskKey, vmId, vcId);
            return null;
        }
    }

    /**
     * Any exception, including NotSupportedDiskBackingException for a non-file backing, is logged
     * with the disk key and gives null. A file backing of any other kind returns null without
     * logging.
     */
    public String getContentId(VirtualDisk disk) {
        try {
            VirtualDevice.FileBackingInfo backingInfo = getFileBackingInfoFromVirtualDisk(disk);
            if (backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
                return ((VirtualDisk.RawDiskMappingVer1BackingInfo) backingInfo).getContentId();
            } else if (backingInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
                return ((VirtualDisk.FlatVer2BackingInfo) backingInfo).getContentId();
            } else if (backingInfo instanceof VirtualDisk.SeSparseBackingInfo) {
                return ((VirtualDisk.SeSparseBackingInfo) backingInfo).getContentId();
            } else if (backingInfo instanceof VirtualDisk.SparseVer2BackingInfo) {
                return ((VirtualDisk.SparseVer2BackingInfo) backingInfo).getContentId();
            }
        } catch (Exception e) {
            log.warn("Unable to fetch content id for {}", disk.key, e);
        }
        return null;
    }

    /**
     * A null backing also fails the instanceof test and throws, tagged with the disk key.
     * getDiskPath, getDiskName, getDatastoreId, getDiskType(VirtualDisk), toVmDiskInfo and
     * toDiskInfo therefore throw it too.
     */
    private static VirtualDevice.FileBackingInfo getFileBackingInfoFromVirtualDisk(VirtualDisk disk) {
        VirtualDevice.BackingInfo backing = disk.getBacking();
        if (backing instanceof VirtualDevice.FileBackingInfo) {
            return (VirtualDevice.FileBackingInfo) backing;
        }
        throw new NotSupportedDiskBackingException(disk.getKey());

    }

}
