/*
 * Lists, fetches, pins and unpins replication instances by reading them from an HBR replication
 * group over a connection from hbrConnector, then merging each instance's disks with the disk
 * records stored for the replication. Live instances come from the group for the replication id,
 * and archived ones from the archive group whose id HbrUtil derives from it. Stored disk records
 * are keyed by HBR disk id, or by archive disk id for archives, so they can be looked up with the
 * disk ids the group reports. Paged listings first ask the group for a total count, then fetch one
 * page, and the conversion keeps that page's total, offset and limit.
 */
package com.vmware.h4.replicator.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.exceptions.ArchiveNotConfigured;
import com.vmware.h4.replicator.api.exceptions.InstanceNotFound;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskInstanceInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;
import com.vmware.h4.replicator.monitoring.hbr.HbrInstanceInfo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.InstanceQuerySpec;
import com.vmware.vim.binding.hbr.replica.InstanceQuerySpecEx;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vlsi.client.VlsiConnection;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplicationInstanceService {

    @Autowired
    protected HbrConnector hbrConnector;

    @Autowired
    protected HbrUtil hbrUtil;

    @Autowired
    protected PagingUtil pagingUtil;

    @Autowired
    protected DestinationReplicationRepo destinationReplicationRepo;

    /**
     * Once recovery is COMPLETE, returns an empty page with total 0 and never contacts HBR;
     * otherwise it reads one page of instances from the live group and joins their disks with the
     * stored disk records.
     */
    public QueryResult<ReplicationInstanceDetails> listInstances(final ReplicationInstanceQuery query) {
        final DestinationReplicationInfo replication = destinationReplicationRepo.getDestinationReplicationInfo(query.replicationId);
        return isRecovered(replication) ?
                toQueryResult(Collections.emptyList(), query, 0) :
                toReplicationInstances(fetchInstancesData(query), getDiskInfo(query.replicationId));
    }

    public QueryResult<ReplicationInstanceDetails> listArchivedInstances(final ReplicationInstanceQuery query) {
        final DestinationReplicationInfo replication = destinationReplicationRepo.getDestinationReplicationInfo(query.replicationId);
        final ArchiveSettings settings = replication.archiveSettings;
        // The archive counts as configured only when settings, placement and datastore id are all
        // set, because getArchiveDiskInfo copies that datastore id into every disk record.
        if (settings == null || settings.archivePlacement == null || settings.archivePlacement.datastoreId == null) {
            throw new ArchiveNotConfigured();
        } else {
            // Rewriting the query to the archive group id makes fetchInstancesData read from the
            // archive group instead of the live one.
            return toReplicationInstances(fetchInstancesData(query.withReplicationId(HbrUtil.toArchiveGroupId(query.replicationId))),
                    getArchiveDiskInfo(replication));
        }
    }

    /**
     * Disk records are loaded before the connection is acquired, and try-with-resources closes the
     * connection after the conversion.
     */
    public ReplicationInstanceDetails getInstance(final String replicationId, final String instanceId) {
        final Map<String, DiskInstanceInfo> diskDetails = getDiskInfo(replicationId);
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
            return toReplicationInstance(getInstanceDataEx(group, instanceId), diskDetails);
        }
    }

    public ReplicationInstanceDetails getArchiveInstance(final String replicationId, final String instanceId) {
        final DestinationReplicationInfo replication = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
        // Unlike listArchivedInstances, this checks only settings and placement, not the
        // placement's datastore id.
        if (replication.archiveSettings == null || replication.archiveSettings.archivePlacement == null) {
            throw new ArchiveNotConfigured();
        }
        final Map<String, DiskInstanceInfo> diskDetails = getArchiveDiskInfo(replication);
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup group = hbrUtil.archiveGroup(hbrConn, replicationId);
            return toReplicationInstance(getInstanceDataEx(group, instanceId), diskDetails);
        }
    }

    /**
     * Turns a null lookup result into the service's InstanceNotFound, so the converter never
     * receives null.
     */
    protected GroupInstanceDataEx getInstanceDataEx(final ReplicationGroup group, final String instanceId) {
        final GroupInstanceDataEx instanceDataEx = group.getInstanceDataEx(instanceId);
        if (instanceDataEx == null) {
            throw new InstanceNotFound(instanceId);
        }
        return instanceDataEx;
    }

    /**
     * Finds the group that holds the instance and pins it there, then re-reads it through
     * getInstance, which looks in the live group by replication id on a second connection while
     * this one is still open. The HBR fault for an unknown instance becomes the service's
     * InstanceNotFound.
     */
    public ReplicationInstanceDetails pinInstance(String replicationId, String instanceId) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup hbrGroup = hbrUtil.groupByInstanceId(hbrConn, replicationId, instanceId);
            hbrGroup.pinInstance(instanceId);
            return getInstance(replicationId, instanceId);
        } catch (com.vmware.vim.binding.hbr.replica.fault.InstanceNotFound e) {
            throw new InstanceNotFound(instanceId);
        }
    }

    /**
     * Same flow and fault mapping as pinInstance, but it clears the pin.
     */
    public ReplicationInstanceDetails unpinInstance(String replicationId, String instanceId) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup hbrGroup = hbrUtil.groupByInstanceId(hbrConn, replicationId, instanceId);
            hbrGroup.unpinInstance(instanceId);
            return getInstance(replicationId, instanceId);
        } catch (com.vmware.vim.binding.hbr.replica.fault.InstanceNotFound e) {
            throw new InstanceNotFound(instanceId);
        }
    }

    protected boolean isRecovered(DestinationReplicationInfo replication) {
        // Requires recoveryInfo to be non-null; only the COMPLETE state counts as recovered.
        return replication.recoveryInfo.recoveryState == RecoveryState.COMPLETE;
    }

    protected <T> QueryResult<T> toQueryResult(List<T> data, ReplicationInstanceQuery query, int total) {
        // Offset and limit go through pagingUtil, so an empty result reports the same paging
        // values that a real fetch would.
        return new QueryResult<>(data, total, pagingUtil.offset(query.offset), pagingUtil.limit(query.limit));
    }


    protected QueryResult<GroupInstanceDataEx> fetchInstancesData(final ReplicationInstanceQuery query) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup group = hbrUtil.group(hbrConn, query.replicationId);

            // An empty spec counts every instance in the group, and that count becomes the page
            // total whatever the offset and limit.
            final int instanceCount = group.getInstanceCount(new InstanceQuerySpec());
            final int offset = pagingUtil.offset(query.offset);
            final int limit = pagingUtil.limit(query.limit);

            List<GroupInstanceDataEx> instances;

            // Skips the page query when the group has no instances.
            if (instanceCount == 0) {
                instances = Collections.emptyList();
            } else {
                // With 25 instances, offset 20 and limit 10, the result holds the page HBR returns
                // for offset 20 and limit 10, with total 25.
                instances = Arrays.<GroupInstanceDataEx>asList(
                        group.getInstancesEx(new InstanceQuerySpecEx(offset, limit)).getInstances());
            }

            return new QueryResult<>(instances, instanceCount, offset, limit);
        }
    }

    protected QueryResult<ReplicationInstanceDetails> toReplicationInstances(QueryResult<GroupInstanceDataEx> instances,
                                                                             Map<String, DiskInstanceInfo> dbDiskInfo) {
        // Every instance is converted against the same disk map, and the paging values pass
        // through unchanged.
        List<ReplicationInstanceDetails> details = instances.items.stream()
                .map(instance -> toReplicationInstance(instance, dbDiskInfo))
                .collect(Collectors.toList());
        return new QueryResult<>(details, instances.total, instances.offset, instances.limit);
    }

    public ReplicationInstanceDetails toArchivedInstance(String replicationId, GroupInstanceDataEx instanceData) {
        // getArchiveDiskInfo reads the archive placement's datastore id for each stored disk, so
        // that placement must be set whenever the replication has disks.
        final Map<String, DiskInstanceInfo> dbDiskInfo = getArchiveDiskInfo(destinationReplicationRepo.getDestinationReplicationInfo(replicationId));
        return toReplicationInstance(instanceData, dbDiskInfo);
    }

    /**
     * The timestamp is parsed with HBR_UTC_DATETIME_FORMAT, read as UTC and turned into epoch
     * milliseconds. A null pinned value counts as false. The quiesced type is mapped by enum name,
     * so valueOf throws IllegalArgumentException for any HBR value without a constant of the same
     * name. Only the first virtual machine's disks are read. A disk with no stored record gets
     * diskKey -1 and a null vcId and datastore id.
     */
    protected ReplicationInstanceDetails toReplicationInstance(GroupInstanceDataEx instanceData, Map<String, DiskInstanceInfo> dbDiskInfo) {
        return new ReplicationInstanceDetails(
                instanceData.getKey(),
                instanceData.getSequenceNumber(),
                LocalDateTime.parse(instanceData.instanceStats.timestamp, HbrInstanceInfo.HBR_UTC_DATETIME_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli(),
                instanceData.getInstanceStats().getTransferBytes(),
                instanceData.getInstanceStats().getTransferSeconds(),
                instanceData.pinned != null ? instanceData.pinned : false,
                ReplicationInstance.QuiescedType.valueOf(instanceData.getQuiescedType().toString()),
                instanceData.getVirtualMachines()[0].disks != null ? Arrays.stream(instanceData.getVirtualMachines()[0].disks)
                        .map(di -> {
                            // For archived instances the map keys come from toArchiveDiskId, and
                            // the key looked up here is the disk id HBR reports.
                            final DiskInstanceInfo dbDisk = dbDiskInfo.get(di.id.id);
                            // The datastore UUID and path come from casting the location to
                            // HostFilePathLocation, and a null baseDisk becomes false through
                            // BooleanUtils.
                            return new DiskInstanceInfo(
                                    dbDisk != null ? dbDisk.diskKey : -1,
                                    dbDisk != null ? dbDisk.vcId : null,
                                    dbDisk != null ? dbDisk.datastoreId : null,
                                    ((HostFilePathLocation) di.id.location).hostDatastoreUUID,
                                    ((HostFilePathLocation) di.id.location).hostPathname,
                                    BooleanUtils.toBoolean(di.baseDisk)
                            );
                        }).collect(Collectors.toList()) : Collections.emptyList()
        );
    }

    /**
     * The location fields are left null and baseDisk false, and the converter fills them in for
     * each instance. Collectors.toMap throws IllegalStateException if two stored disks share an
     * hbrDiskId.
     */
    private Map<String, DiskInstanceInfo> getDiskInfo(String replicationId) {
        return destinationReplicationRepo.getAllDisks(replicationId).stream()
                .collect(Collectors.toMap(d -> d.hbrDiskId,
                        d -> new DiskInstanceInfo(d.diskKey, d.vcId, d.datastoreId, null, null, false)));
    }

    /**
     * Works like getDiskInfo, but keys are archive disk ids, and every disk takes vcId from the
     * replication placement and datastore id from the archive placement instead of its own stored
     * values.
     */
    private Map<String, DiskInstanceInfo> getArchiveDiskInfo(DestinationReplicationInfo replication) {
        return destinationReplicationRepo.getAllDisks(replication.replicationId).stream()
                .collect(Collectors.toMap(d -> HbrUtil.toArchiveDiskId(d.hbrDiskId),
                        d -> new DiskInstanceInfo(d.diskKey, replication.replicationPlacement.vcId, replication.archiveSettings.archivePlacement.datastoreId, null, null, false)));
    }

}
