/*
 * Turns lwdproxy traffic samples into TrafficSample results, limited to replications owned by the
 * calling manager. Samples are labelled "INBOUND:" for destination replications and "OUTBOUND:"
 * for source replications, followed by the replication id. realtimeSample builds one label and
 * peeks at it, while poll filters every sample by label against the manager's replication ids.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.traffic.TrafficSample;
import com.vmware.h4.replicator.lwdproxy.LwdproxyClient;
import com.vmware.h4.replicator.lwdproxy.LwdproxyConnector;
import com.vmware.h4.replicator.model.DestinationReplicationEntity;
import com.vmware.h4.replicator.model.DestinationReplicationRepository;
import com.vmware.h4.replicator.model.SourceReplicationEntity;
import com.vmware.h4.replicator.model.SourceReplicationRepository;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is intended to provide ability to get realtime network throughput data -
 * both aggregated and for particular replication.
 *
 * We use LWDPROXYD for the task.
 */
@Service
public class TrafficService {
    @Autowired
    protected LwdproxyConnector lwdproxyConnector;

    @Autowired
    protected ReplicatorSecurityHolder securityHolder;

    @Autowired
    protected SourceReplicationRepository srcReplicationRepository;

    @Autowired
    protected DestinationReplicationRepository dstReplicationRepository;

    public TrafficSample realtimeSample(String replicationId) {
        UUID managerId = securityHolder.getManagerId();

        // The destination repository is checked first, so an id present in both repositories is
        // reported as INBOUND.
        final Optional<DestinationReplicationEntity> entity = dstReplicationRepository.findById(replicationId);
        String label;
        if (entity.isPresent()) {
            // A replication owned by another manager throws the same exception as a missing one,
            // so callers cannot tell the two cases apart.
            if (!entity.get().getManager().getInstanceId().equals(managerId)) {
                throw new ReplicationNotFoundException(replicationId);
            }
            label = "INBOUND:";
        } else {
            SourceReplicationEntity srcEntity = srcReplicationRepository.findById(replicationId)
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
            if (!srcEntity.getManager().getInstanceId().equals(managerId))
                throw new ReplicationNotFoundException(replicationId);
            label = "OUTBOUND:";
        }
        label += replicationId;

        try(LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
            // Only the first matching sample is used. If there is none, the result is the built
            // label, for example "OUTBOUND:r1", with 0 bytes.
            return lwdproxy.peekSample(label).stream()
                    .findFirst().map(sample -> new TrafficSample(sample.label, sample.bytes))
                    .orElse(new TrafficSample(label, 0L));
        }
    }

    public List<TrafficSample> poll() {
        UUID managerId = securityHolder.getManagerId();
        // Hash sets make each per-sample membership check constant time.
        Set<String> outgoing = new HashSet<>(srcReplicationRepository.findReplicationIdsByManagerInstanceId(managerId));
        Set<String> incoming = new HashSet<>(dstReplicationRepository.findReplicationIdsByManagerInstanceId(managerId));

        try(LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
            return lwdproxy.trafficSamples().stream()
                    .filter(sample -> checkReplication(sample.label, outgoing, incoming))
                    .map(sample -> new TrafficSample(sample.label, sample.bytes))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Accepts a label only if it splits on ":" into exactly two parts and the id is in the set for
     * its direction. "INBOUND:r1" passes when r1 is in incoming. An id containing ":" gives more
     * parts and fails, and "INBOUND:" gives one part because split drops trailing empty strings,
     * so it fails too.
     */
    protected boolean checkReplication(String label, Set<String> outgoing, Set<String> incoming) {
        String[] terms  = label.split(":");
        if (terms.length != 2) {
            return false;
        }
        if ("INBOUND".equals(terms[0]) && incoming.contains(terms[1])) {
            return true;
        }
        if ("OUTBOUND".equals(terms[0]) && outgoing.contains(terms[1])) {
            return true;
        }
        return false;
    }
}
