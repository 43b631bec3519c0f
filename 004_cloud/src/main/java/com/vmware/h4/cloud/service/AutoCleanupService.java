/*
 * At context refresh, and inside a system session, finds replications still marked in progress and
 * starts a test-failover cleanup job for each one by id. Any exception ends the loop early and is
 * only logged as a warning, so startup goes on, and replications not yet reached are left
 * unprocessed.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.common.security.SystemSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class AutoCleanupService {
    private final static Logger log = LoggerFactory.getLogger(AutoCleanupService.class);

    @Autowired
    private JobFactory jobFactory;

    @Autowired
    private VmReplicationRepo vmReplicationRepo;

    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // The system session wraps the repository query and job creation, and it closes even when
        // an exception is thrown.
        try (SystemSession session = new SystemSession()) {
            for (VmReplication rep : vmReplicationRepo.replicationsInProgress()) {
                log.debug("Replication with ID {} found in progress at startup. Cleaning up...", rep.id);
                jobFactory.failoverTestCleanupVmReplicationJob(rep.id);
            }
        } catch (Exception e) {
            log.warn("Failed to clean up in-progress replications", e);
        }
    }
}
