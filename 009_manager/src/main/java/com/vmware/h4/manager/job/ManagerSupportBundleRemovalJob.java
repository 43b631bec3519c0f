/*
 * Deletes one support bundle, by id, from the replicators that may hold it. Replicators are chosen
 * by isV2V here, whereas the generating job chooses by whether localSite is null. Each fully
 * paired replicator gets its own client and delete call, and a failure becomes a warning while the
 * loop continues.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.diagnostics.SupportBundleRemovalJob;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ManagerSupportBundleRemovalJob extends SupportBundleRemovalJob {

    private static final Logger log = LoggerFactory.getLogger(ManagerSupportBundleRemovalJob.class);

    @Autowired
    protected ReplicatorConnector replicatorConnector;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    public ManagerSupportBundleRemovalJob(UUID bundleId) {
        super(bundleId);
    }

    @Override
    protected void deleteDependentBundles(JobExecution<Void> jobExecution) {
        final List<ReplicatorInfo> replicators = runtimeConfig.isV2V()
                ? replicatorRepo.findBySite(runtimeConfig.localSite())
                : replicatorRepo.all();

        for (final ReplicatorInfo replicator : replicators) {

            // A blank apiUrl marks a replicator as not fully paired, the same rule the generating
            // job uses, so no client is acquired for it.
            if (StringUtils.isBlank(replicator.apiUrl)) {
                log.info("Skipping not fully paired replicator: {}", replicator);
                continue;
            }

            try (final ReplicatorClient client = replicatorConnector.acquire(replicator)) {
                client.deleteSupportBundle(bundleId);
            } catch (final Exception e) {
                log.warn("Could not delete bundle from replicator: " + replicator.id, e);
                // The exception is passed as both warning arguments, so the raw error is reported
                // rather than a wrapper exception.
                jobExecution.onWarning(e, e);
            }
        }
    }
}
