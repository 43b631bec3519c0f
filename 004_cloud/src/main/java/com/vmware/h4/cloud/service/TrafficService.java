/*
 * Fetches traffic samples for replications and owners from the manager through a ManagerClient,
 * which each method closes via try-with-resources. A replication's owner string is built by
 * OwnerUtils from one of its organizations and the local site: the source organization for vCenter
 * replications, the destination organization otherwise. The live and deleted replication overloads
 * both feed the general replicationSamples, which labels the series with the cloud replication id.
 * Missing historic data is rethrown as HistoricDataNotAvailableException built from the cloud-side
 * id or the owner.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.manager.api.exceptions.HistoricDataNotAvailableException;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrafficService {

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected VmReplicationRepo repo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected OwnerAuthorizationChecker ownerAuthorizationChecker;

    /**
     * An empty owner falls back to an admin client; the replication overloads always pass an
     * owner.
     */
    protected ManagerClient acquireManager(Optional<String> owner) {
        return owner.isPresent() ? managerConnector.acquire(owner.get()) : managerConnector.acquireAdmin();
    }

    public DataPoint realtimeSample(VmReplication replication) {
        // Acquired as the replication's owner rather than as admin.
        try (ManagerClient mgr = managerConnector.acquire(owner(replication))) {
            return mgr.getRealtimeSample(replication.managerReplicationId);
        }
    }

    public DataPoints replicationSamples(VmReplication replication, Optional<Interval> resolution, Optional<Long> start, Optional<Long> end) {
        return replicationSamples(replication.id, Optional.of(owner(replication)), repo.isVcenterReplication(replication.id),
                replication.managerReplicationId, resolution, start, end);
    }

    public DataPoints replicationSamples(DeletedReplicationInfo replication, Optional<Interval> resolution, Optional<Long> start, Optional<Long> end) {
        return replicationSamples(replication.id, Optional.of(owner(replication)), repo.isVcenterReplication(replication.id),
                replication.managerReplicationId, resolution, start, end);
    }

    public DataPoints replicationSamples(String replicationId, Optional<String> owner, boolean isVcenterReplication,
                                         String managerReplicationId, Optional<Interval> resolution, Optional<Long> start, Optional<Long> end) {
        try (ManagerClient mgr = acquireManager(owner)) {
            // The manager is queried by its own replication id, but the returned series is
            // labelled with the cloud replication id.
            return mgr.getReplicationSamples(managerReplicationId, Optional.of(isVcenterReplication), resolution, start, end)
                    .withLabel(replicationId);
        } catch (HistoricDataNotAvailableException e) {
            // Replaced by an exception built from the cloud replication id; the caught exception
            // is not passed on.
            throw new HistoricDataNotAvailableException(replicationId);
        }
    }

    public DataPoints ownerSamples(String owner, Optional<Interval> resolution, Optional<Long> start, Optional<Long> end) {
        // Authorization is checked before any manager connection; the samples are then read with
        // an admin client.
        ownerAuthorizationChecker.check(owner);
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            return mgr.getOwnerSamples(owner, resolution, start, end).withLabel(owner);
        } catch (HistoricDataNotAvailableException e) {
            throw new HistoricDataNotAvailableException(owner);
        }
    }

    protected String owner(VmReplication replication) {
        String replicationOrg = repo.isVcenterReplication(replication.id) ? replication.sourceInfo.org : replication.destinationInfo.org;
        return OwnerUtils.buildOwner(replicationOrg, runtimeConfig.localSite());

    }

    protected String owner(DeletedReplicationInfo replication) {
        // A deleted replication counts as vCenter if either end was vCenter, e.g. isFromVcenter
        // false and isToVcenter true still selects sourceOrg.
        boolean isVcenterReplication = replication.isFromVcenter || replication.isToVcenter;
        String replicationOrg = isVcenterReplication ? replication.sourceOrg : replication.destinationOrg;
        return OwnerUtils.buildOwner(replicationOrg, runtimeConfig.localSite());
    }
}
