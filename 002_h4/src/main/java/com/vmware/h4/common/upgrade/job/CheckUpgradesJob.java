/*
 * Runs UpgradeService.checkUpgrades as a job and returns its result as the job result. It reports
 * no progress. The workflow is recorded as getAvailableUpdates under appliance.
 */
package com.vmware.h4.common.upgrade.job;

import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.va.upgrade.AvailableUpgrades;

public class CheckUpgradesJob implements Job<AvailableUpgrades> {
   protected final UpgradeService upgradeService;

   public CheckUpgradesJob(UpgradeService upgradeService) {
      this.upgradeService = upgradeService;
   }

   @Override
   public AvailableUpgrades execute(JobExecution<AvailableUpgrades> jobExecution) {
      return upgradeService.checkUpgrades();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("getAvailableUpdates", "appliance", null);
   }
}
