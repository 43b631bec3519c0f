/*
 * Maps replication ids to HBR replication group moIds and builds client stubs for a replication's
 * live or archived group and its first VM. Archived groups and disks differ from live ones only by
 * an id prefix, which the static to/from conversions swap. groupByInstanceId picks live or
 * archived from an instance id suffix. It also recognizes a dormant replication from its config.
 */
package com.vmware.h4.replicator.util;

import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.util.MoRef;

import org.springframework.stereotype.Component;

@Component
public class HbrUtil {
    public static final String REPLICATION_MANAGER_MOID = "HbrServer";
    public static final String HBR_GROUP_MOID_PREFIX = "Hbr.Replica.Group.";

    public String groupMoValue(String replicationId) {
        return HBR_GROUP_MOID_PREFIX + replicationId;
    }

    /**
     * Drops the first HBR_GROUP_MOID_PREFIX.length() characters without checking them, so it
     * inverts groupMoValue only for values that method built.
     */
    public String replicationId(String groupMoValue) {
        return groupMoValue.substring(HBR_GROUP_MOID_PREFIX.length());
    }

    public ReplicationGroup group(VlsiConnection hbrConn, String replicationId) {
        return hbrConn.createStub(ReplicationGroup.class, new MoRef<ReplicationGroup>(ReplicationGroup.class,
                groupMoValue(replicationId)));
    }

    public VirtualMachine vm(VlsiConnection hbrConn, String replicationId) {
        final ReplicationGroup group = group(hbrConn, replicationId);
        // Takes the first VM the group lists, and an empty vms array throws
        // ArrayIndexOutOfBoundsException. Each call builds a group stub and reads its vms
        // remotely.
        return hbrConn.createStub(VirtualMachine.class, group.getVms()[0]);
    }

    public ReplicationGroup archiveGroup(VlsiConnection hbrConn, String replicationId) {
        // The replication id is converted first and the group prefix added afterwards, so H4-x
        // becomes Hbr.Replica.Group.A1-x.
        return hbrConn.createStub(ReplicationGroup.class, new MoRef<ReplicationGroup>(ReplicationGroup.class,
                groupMoValue(toArchiveGroupId(replicationId))));
    }

    public VirtualMachine archiveVm(VlsiConnection hbrConn, String replicationId) {
        final ReplicationGroup group = archiveGroup(hbrConn, replicationId);
        return hbrConn.createStub(VirtualMachine.class, group.getVms()[0]);
    }

    /**
     * Return an Hbr ReplicationGroup MoRef based on the given replicationId and instanceId.
     * InstanceId will be of the form `id+suffix` (eg: `qwe8w-a34bl-12112-archived`)
     * If the instanceId ends in a suffix, it is an archived group. Otherwise its a live
     * replication group.
     *
     * @param hbrConn
     * @param replicationId
     * @param instanceId
     * @return ReplicationGroup
     */
    public ReplicationGroup groupByInstanceId(VlsiConnection hbrConn, String replicationId, String instanceId) {
        // Only the exact -archived ending selects the archived group; any other instance id
        // resolves to the live group.
        if (!instanceId.endsWith("-archived")) {
            return group(hbrConn, replicationId);
        } else {
            return archiveGroup(hbrConn, replicationId);
        }
    }

    public static String toArchiveGroupId(String replicationId) {
        // Ids without the H4- prefix pass through unchanged, so an already archived A1- id is
        // returned as is; fromArchiveGroupId reverses the swap.
        return replicationId.startsWith("H4-") ? replicationId.replaceFirst("H4-", "A1-") : replicationId;
    }

    public static String toArchiveDiskId(String diskId) {
        return diskId.startsWith("H4D-") ? diskId.replaceFirst("H4D-", "A1D-") : diskId;
    }

    public static String fromArchiveGroupId(String replicationId) {
        return replicationId.startsWith("A1-") ? replicationId.replaceFirst("A1-", "H4-") : replicationId;
    }

    public static String fromArchiveDiskId(String diskId) {
        return diskId.startsWith("A1D-") ? diskId.replaceFirst("A1D-", "H4D-") : diskId;
    }

    /**
     * Dormant requires both a destination equal to a fixed literal and an RPO of zero; either
     * alone is not enough.
     */
    public static boolean isDormantReplication(ReplicationConfigSpec replicationConfig) {
        return replicationConfig.getDestination().equals("127.0.0.2") &&
                replicationConfig.getRpo() == 0;
    }

}
