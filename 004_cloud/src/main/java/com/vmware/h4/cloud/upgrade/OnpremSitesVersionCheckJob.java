/*
 * Compares the build version of each replicator at the registered on-prem sites against the
 * versions that the manifest lists as supported for a chosen upgrade branch, and reports the ones
 * that do not match. execute reads the release entry for the branch and collects site names from
 * the site repository. It then asks the manager service for those sites' replicators and reduces
 * each build version to its first two dotted parts before the lookup. The result maps replicator
 * id strings to a summary of description, state and build version.
 */
package com.vmware.h4.cloud.upgrade;

import com.vmware.h4.cloud.api.model.OnpremVersionCheckResult;
import com.vmware.h4.cloud.api.model.peer.OnPremReplicator;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Job to check whether the cloud supports the same upgrade branch as all onprem sites.
 */
public class OnpremSitesVersionCheckJob implements Job<OnpremVersionCheckResult> {
    protected final UpgradeService upgradeService;
    protected final String upgradeBranch;

    protected final VcSiteRepo vcSiteRepo;

    protected final ManagerService managerService;

    public OnpremSitesVersionCheckJob(UpgradeService upgradeService, VcSiteRepo vcSiteRepo, String upgradeBranch, ManagerService managerService) {
        this.upgradeService = upgradeService;
        this.upgradeBranch = upgradeBranch;
        this.vcSiteRepo = vcSiteRepo;
        this.managerService = managerService;
    }

    @Override
    public OnpremVersionCheckResult execute(JobExecution<OnpremVersionCheckResult> jobExecution) {
        UpgradeService.Manifest manifest = upgradeService.getManifest();

        // A branch missing from the manifest aborts the job with a RuntimeException rather than
        // returning a result.
        UpgradeService.Manifest.ReleaseInfo releaseInfo = manifest.releases.get(upgradeBranch);
        if (releaseInfo == null) {
            throw new RuntimeException("Release info for " + upgradeBranch + " is not found");
        }
        // Copied into a hash set so each replicator check is a constant-time membership test.
        Set<String> supportedVersions = new HashSet<>(releaseInfo.supportedVersions);

        Map<String, OnPremReplicator> incompatibleReplicators = new HashMap<>();

        List<String> onpremSites = vcSiteRepo.findAll().stream()
                .map(vc -> vc.site)
                .collect(Collectors.toList());

        // With no registered sites the manager service is not called and the result is an empty
        // map.
        if (!onpremSites.isEmpty()) {
            managerService.listReplicatorsAdmin(onpremSites).forEach(replicator -> {
                OnPremReplicator onPremReplicator = new OnPremReplicator(
                        replicator.description, replicator.state, replicator.buildVersion);
                // A replicator that reports no build version cannot be reduced to a branch, so it
                // counts as incompatible. The return moves on to the next replicator.
                if (replicator.buildVersion == null) {
                    // Replicators without an id are never recorded, since the id string is the map
                    // key. A later replicator with the same id overwrites the earlier entry.
                    if (replicator.id != null) {
                        incompatibleReplicators.put(replicator.id.toString(), onPremReplicator);
                    }
                    return;
                }
                // Example: build version 3.0.1.130520 splits on dots and keeps two parts, giving
                // 3.0. The replicator passes only if the supported set contains exactly "3.0".
                String branch = buildVersionToBranch(replicator.buildVersion);
                if (!supportedVersions.contains(branch) && replicator.id != null) {
                    incompatibleReplicators.put(replicator.id.toString(), onPremReplicator);
                }
            });
        }

        return new OnpremVersionCheckResult(incompatibleReplicators);
    }

    /**
     * Takes build version string e.g. (3.0.1.130520) and returns the branch
     * it is on e.g. (3.0)
     * @param buildVersion  build version in string format
     * @return              branch
     */
    public String buildVersionToBranch(String buildVersion) {
        // Build version is like 3.0.1.129293xxx
        // We need to grab only the first 2 parts (3.0)

        return Stream.of(buildVersion.split("\\."))
                .limit(2)
                .collect(Collectors.joining("."));
    }

    /**
     * Reports this job to the engine under the names update and onpremVersionsCheck, with a null
     * third value.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("update", "onpremVersionsCheck", null);
    }
}
