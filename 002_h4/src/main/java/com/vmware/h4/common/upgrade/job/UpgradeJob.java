/*
 * Upgrades the appliance to a requested branch as a job. It first checks the available upgrades.
 * When the requested branch is the offered major upgrade, it may repoint an online repository to
 * that release's URL, and it then applies updates. touch is called after each script call so the
 * execution shows activity between steps, and any service exception ends the job.
 */
package com.vmware.h4.common.upgrade.job;

import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.va.upgrade.AvailableUpgrades;
import com.vmware.va.upgrade.CurrentVersion;
import com.vmware.va.upgrade.RepositoryConfig;
import com.vmware.va.upgrade.RepositoryType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(UpgradeJob.class);

   protected final UpgradeService upgradeService;
   protected final String toBranch;

   public UpgradeJob(UpgradeService upgradeService, String toBranch) {
      this.upgradeService = upgradeService;
      this.toBranch = toBranch;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      jobExecution.onProgress(0);
      log.info("Attempting an upgrade to branch {}", toBranch);
      AvailableUpgrades upgrades = upgradeService.checkUpgrades();
      jobExecution.touch();
      // Branch names are matched case-insensitively; a null toBranch never matches.
      if (upgrades.major != null && upgrades.major.branch.equalsIgnoreCase(toBranch)) { // if major, change accordingly
         RepositoryConfig repoConfig = upgradeService.getRepoConfig();
         CurrentVersion currentVersion = upgradeService.getCurrentVersion();
         jobExecution.touch();

         // if upgrading to the same branch we're already on, then no need to change the url
         if (repoConfig.type == RepositoryType.ONLINE && !currentVersion.branch.equalsIgnoreCase(toBranch)) {
            log.debug("Setting online repository URL to: {}", upgrades.major.repoUrl);
            upgradeService.setRepoConfig(new RepositoryConfig(RepositoryType.CUSTOM, upgrades.major.repoUrl));
            jobExecution.touch();
         }
      }
      // Runs whether or not a major upgrade matched, so other upgrades use the repository as it
      // stands.
      upgradeService.applyUpdates(toBranch, jobExecution);
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("update", "appliance", null);
   }
}
