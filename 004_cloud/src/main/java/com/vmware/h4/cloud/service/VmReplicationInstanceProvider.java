/*
 * Lists, reads, pins and unpins the replication instances of a VM replication through a
 * ManagerClient from ManagerConnector. Manager results are converted to ReplicationInstance or
 * C4ReplicationInstanceDetails. A replication without a managerReplicationId gives an empty list
 * or null on reads, and ReplicationNotFoundException on pin and unpin. Pinning for non-C2V
 * replications enforces the org policy's maxPinnedInstances under a per-replication lock kept in a
 * weak-reference map. C2V pins and all unpins go straight to the manager.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.PinnedInstancesPolicyViolationException;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.vm.C4ReplicationInstanceDetails;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.ConcurrentReferenceHashMap;

@Service
public class VmReplicationInstanceProvider {


    private final ReplicationPolicyRepo policyRepo;
    private final ManagerConnector managerConnector;
    /**
     * Holds one lock object per replication id. The map references its entries weakly, so an
     * unused lock can be reclaimed; computeIfAbsent then creates a fresh one, which is harmless
     * because no thread still holds the old one.
     */
    private final ConcurrentReferenceHashMap<String, Object> pinLocks = new ConcurrentReferenceHashMap<>(16, ConcurrentReferenceHashMap.ReferenceType.WEAK);

    public VmReplicationInstanceProvider(ManagerConnector managerConnector, ReplicationPolicyRepo policyRepo) {
        this.policyRepo = policyRepo;
        this.managerConnector = managerConnector;
    }

    /**
     * Without a manager replication id the manager is not called, and an empty list is returned.
     */
    public List<ReplicationInstance> getVmReplicationInstances(VmReplication vmReplication) {
        if (vmReplication.managerReplicationId == null) {
            return Collections.emptyList();
        }

        try (ManagerClient client = managerConnector.acquire()) {
            return client.listInstances(new ReplicationInstanceQuery(vmReplication.managerReplicationId))
                    .items
                    .stream()
                    .map(id -> id.toReplicationInstance())
                    .collect(Collectors.toList());
        }
    }

    public C4ReplicationInstanceDetails getVmReplicationInstance(VmReplication vmReplication, String instanceId) {
        if (vmReplication.managerReplicationId == null) {
            return null;
        }

        try (ManagerClient client = managerConnector.acquire()) {
            ReplicationInstanceDetails managerInstance = client.getInstance(vmReplication.managerReplicationId, instanceId);
            return C4ReplicationInstanceDetails.fromManagerInstanceDetails(managerInstance);
        }
    }

    public C4ReplicationInstanceDetails pinInstance(VmReplication vmReplication, String instanceId) {
        if (vmReplication.managerReplicationId == null) {
            throw new ReplicationNotFoundException(vmReplication.id);
        }

        try (ManagerClient client = managerConnector.acquire()) {
            final ReplicationInstanceDetails result;
            if (vmReplication.type != VmReplication.ReplicationType.C2V) {
                // block concurrent pins on replications with type != C2V
                Object lock = pinLocks.computeIfAbsent(vmReplication.id, v -> new PinLock(vmReplication.id));

                // Makes the count-then-pin sequence atomic among callers in this process. Example:
                // with a cap of 2 and one instance pinned, two unlocked concurrent pins could both
                // count 1 and end with 3 pinned.
                synchronized (lock) {
                    // The cap comes from the policy assigned to the destination org, or from the
                    // default policy.
                    ReplicationPolicyInfo replicationPolicyInfo = policyRepo.getAssignedOrDefault(vmReplication.destinationInfo.org);
                    long alreadyPinned = client.listInstances(new ReplicationInstanceQuery(vmReplication.managerReplicationId)).items
                            .stream()
                            .filter(i -> i.isPinned)
                            .count();

                    // Uses >=. With a cap of 3, three pinned instances reject the pin, while two
                    // allow it. Every pinned instance is counted, including instanceId itself if
                    // it is already pinned.
                    if (alreadyPinned >= replicationPolicyInfo.maxPinnedInstances) {
                        throw new PinnedInstancesPolicyViolationException(replicationPolicyInfo.displayName, replicationPolicyInfo.maxPinnedInstances, replicationPolicyInfo.id);
                    }

                    result = client.pinInstance(vmReplication.managerReplicationId, instanceId);
                }
            } else {
                // C2V replications are pinned without taking the lock or checking the policy cap.
                result = client.pinInstance(vmReplication.managerReplicationId, instanceId);
            }

            return C4ReplicationInstanceDetails.fromManagerInstanceDetails(result);
        }
    }

    /**
     * Unpinning never checks a cap or takes the lock. It only requires a manager replication id.
     */
    public C4ReplicationInstanceDetails unpinInstance(VmReplication vmReplication, String instanceId) {
        if (vmReplication.managerReplicationId == null) {
            throw new ReplicationNotFoundException(vmReplication.id);
        }

        try (ManagerClient client = managerConnector.acquire()) {
            return C4ReplicationInstanceDetails.fromManagerInstanceDetails(client.unpinInstance(vmReplication.managerReplicationId, instanceId));
        }
    }

    /**
     * Serves only as a monitor for synchronized; the ref field is stored and never read.
     */
    protected static class PinLock {
        private String ref;
        public PinLock(String ref) {
            this.ref = ref;
        }
    }
}
