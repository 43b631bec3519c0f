// Stand-in for the data mover client library's ColdMigration: a machine the data mover migrates, as its source
// reported it, with the template it came through, its placement and state. Copies through the with* methods.
package com.vmware.h4dm.client;

import java.util.List;
import java.util.UUID;

public class ColdMigration {

    public enum Firmware {
        bios, efi
    }

    public final UUID id;
    public final UUID migTemplateId;
    public final String machineName;
    public final Boolean netCompression;
    public final ColdMigrationState state;
    public final Firmware firmware;
    public final Boolean secureBoot;
    public final Integer cpuSockets;
    public final Integer cpuCoresPerSocket;
    public final Long totalMemory;
    public final Integer nics;
    public final List<ColdMigrationDisk> disks;
    public final String confirmationToken;
    public final Long lastSourceCheckin;
    public final String managedBy;
    public final VmPlacement placement;
    public final String migratedVmId;

    public ColdMigration(UUID id, UUID migTemplateId, String machineName, Boolean netCompression, ColdMigrationState state,
                         Firmware firmware, Boolean secureBoot, Integer cpuSockets, Integer cpuCoresPerSocket,
                         Long totalMemory, Integer nics, List<ColdMigrationDisk> disks, String confirmationToken,
                         Long lastSourceCheckin, String managedBy, VmPlacement placement, String migratedVmId) {
        this.id = id;
        this.migTemplateId = migTemplateId;
        this.machineName = machineName;
        this.netCompression = netCompression;
        this.state = state;
        this.firmware = firmware;
        this.secureBoot = secureBoot;
        this.cpuSockets = cpuSockets;
        this.cpuCoresPerSocket = cpuCoresPerSocket;
        this.totalMemory = totalMemory;
        this.nics = nics;
        this.disks = disks;
        this.confirmationToken = confirmationToken;
        this.lastSourceCheckin = lastSourceCheckin;
        this.managedBy = managedBy;
        this.placement = placement;
        this.migratedVmId = migratedVmId;
    }

    public ColdMigration withState(ColdMigrationState state) {
        return new ColdMigration(id, migTemplateId, machineName, netCompression, state, firmware, secureBoot, cpuSockets,
                cpuCoresPerSocket, totalMemory, nics, disks, confirmationToken, lastSourceCheckin, managedBy, placement,
                migratedVmId);
    }

    public ColdMigration withManagedBy(String managedBy) {
        return new ColdMigration(id, migTemplateId, machineName, netCompression, state, firmware, secureBoot, cpuSockets,
                cpuCoresPerSocket, totalMemory, nics, disks, confirmationToken, lastSourceCheckin, managedBy, placement,
                migratedVmId);
    }

    public ColdMigration withPlacement(VmPlacement placement) {
        return new ColdMigration(id, migTemplateId, machineName, netCompression, state, firmware, secureBoot, cpuSockets,
                cpuCoresPerSocket, totalMemory, nics, disks, confirmationToken, lastSourceCheckin, managedBy, placement,
                migratedVmId);
    }
}
