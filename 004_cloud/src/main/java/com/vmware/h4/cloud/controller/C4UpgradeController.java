/*
 * Extends the shared upgrade controller with one endpoint. It starts a job that checks the
 * versions of onprem sites against a target branch and returns that job's task.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.OnpremVersionCheckResult;
import com.vmware.h4.cloud.upgrade.C4UpgradeJobFactory;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.controller.UpgradeController;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.upgrade.UpgradeRequest;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class C4UpgradeController extends UpgradeController {

    public C4UpgradeController(UpgradeService upgradeService, C4UpgradeJobFactory c4UpgradeJobFactory) {
        super(upgradeService, c4UpgradeJobFactory);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/upgrade/onprem-version-check")
    public ApiTask<OnpremVersionCheckResult> onpremVersionsCheck(@RequestBody UpgradeRequest request) {
        // The parent holds the job factory as its general type. The constructor hands it a
        // C4UpgradeJobFactory, which is what this cast relies on.
        C4UpgradeJobFactory c4UpgradeJobFactory = (C4UpgradeJobFactory) upgradeJobFactory;
        // Of the upgrade request, only toBranch is used. The parent's upgrade service is passed
        // into the job.
        return c4UpgradeJobFactory.onpremSitesVersionCheckJob(upgradeService, request.toBranch);
    }
}
