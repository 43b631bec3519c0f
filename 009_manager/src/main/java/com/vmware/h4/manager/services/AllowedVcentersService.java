/*
 * Pushes a set of allowed vCenter instance UUIDs to every fully paired replicator of the local
 * site. It throws ConfigurationInProgressFault at once when the site has no such replicator.
 * Otherwise it tries each replicator in turn and logs each failure. Once all have been attempted,
 * it throws an IllegalStateException that wraps the first failure.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.api.exceptions.ConfigurationInProgressFault;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AllowedVcentersService {

    private static final Logger log = LoggerFactory.getLogger(AllowedVcentersService.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ReplicatorConnector replicatorConnector;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    public void allowedVcenterUuids(Set<String> vcenterUuids) {
        List<ReplicatorInfo> localReplicators = replicatorRepo.findAllFullyPairedReplicatorsBySite(runtimeConfig.localSite());
        log.debug("Pushing allowed vCenter instance UUIDs {} to replicators: {}",
                vcenterUuids, localReplicators.stream().map(r -> r.apiUrl).collect(Collectors.toList()));
        if (localReplicators.isEmpty()) {
            throw new ConfigurationInProgressFault();
        }
        // Only the first failure is kept as the cause; later failures appear only in the log.
        Exception failure = null;
        for (ReplicatorInfo rtrInfo: localReplicators) {
            // Try-with-resources returns each acquired client even when the push throws.
            try (ReplicatorClient rtr = replicatorConnector.acquire(rtrInfo)) {
                rtr.allowedVcenterUuids(vcenterUuids);
            } catch (Exception e) {
                log.warn("Unable to push allowed vCenter UUIDs to replicator: " + rtrInfo.apiUrl, e);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw new IllegalStateException("Unable to push allowed vCenter UUIDs to all replicators", failure);
        }
    }
}
