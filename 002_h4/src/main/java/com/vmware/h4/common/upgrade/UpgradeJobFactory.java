/*
 * Builds the appliance's two upgrade jobs, one that checks for available upgrades and one that
 * upgrades to a given branch, and runs each through the job engine as the current security
 * principal. The engine's task is converted to its API form before it is returned. Both jobs share
 * the single UpgradeService passed in, and the factory keeps no other state.
 */
package com.vmware.h4.common.upgrade;

import com.vmware.h4.common.upgrade.job.CheckUpgradesJob;
import com.vmware.h4.common.upgrade.job.UpgradeJob;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.upgrade.AvailableUpgrades;

public class UpgradeJobFactory {
   protected final JobEngine jobEngine;
   protected final UpgradeService upgradeService;
   protected final SecurityHolder securityHolder;
   protected final TaskToApiTaskConverter taskToApiTaskConverter;

   public UpgradeJobFactory(JobEngine jobEngine, UpgradeService upgradeService, SecurityHolder securityHolder,
         TaskToApiTaskConverter taskToApiTaskConverter) {
      this.jobEngine = jobEngine;
      this.upgradeService = upgradeService;
      this.securityHolder = securityHolder;
      this.taskToApiTaskConverter = taskToApiTaskConverter;
   }

   public ApiTask<AvailableUpgrades> checkUpgradesJob() {
      return this.taskToApiTaskConverter.toApiTask(this.jobEngine
            .execute(securityHolder.getPrincipal(), new CheckUpgradesJob(this.upgradeService)));
   }

   /**
    * toBranch is passed on unchecked; UpgradeJob decides whether the repository must be repointed
    * before updates are applied.
    */
   public ApiTask<Void> upgradeJob(String toBranch) {
      return this.taskToApiTaskConverter.toApiTask(this.jobEngine.execute(this.securityHolder.getPrincipal(),
            new UpgradeJob(this.upgradeService, toBranch)));
   }
}
