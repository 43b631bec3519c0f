/*
 * Builds the on-prem sites version check job, runs it through the job engine as the current
 * principal, and returns the resulting task in API form. The engine, security holder and converter
 * come from the parent factory. This subclass only adds the site repository and manager service
 * that the check needs.
 */
package com.vmware.h4.cloud.upgrade;

import com.vmware.h4.cloud.api.model.OnpremVersionCheckResult;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

/**
 * Gathers custom parameters that are needed for connector job creation and
 * submits corresponding new jobs to job engine for execution.
 */
public class C4UpgradeJobFactory extends UpgradeJobFactory {
    protected final VcSiteRepo vcSiteRepo;
    protected final ManagerService managerService;

    public C4UpgradeJobFactory(JobEngine jobEngine, UpgradeService upgradeService, SecurityHolder securityHolder,
            TaskToApiTaskConverter taskToApiTaskConverter,
            VcSiteRepo vcSiteRepo,
            ManagerService managerService) {
        super(jobEngine, upgradeService, securityHolder, taskToApiTaskConverter);
        this.vcSiteRepo = vcSiteRepo;
        this.managerService = managerService;
    }

    /**
     * The job uses the upgradeService passed to this method, which may differ from the one given
     * to the constructor. The principal is read from the security holder at call time.
     */
    public ApiTask<OnpremVersionCheckResult> onpremSitesVersionCheckJob(UpgradeService upgradeService, String upgradeBranch) {
        OnpremSitesVersionCheckJob job = new OnpremSitesVersionCheckJob(upgradeService, vcSiteRepo, upgradeBranch, managerService);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(), job));
    }
}
