/*
 * Maps upgrade endpoints onto two collaborators. Reading and replacing the repository
 * configuration go straight to UpgradeService. Checking for upgrades and applying one go through
 * UpgradeJobFactory, which returns an ApiTask in place of the finished result. Swagger summaries
 * and notes are given as placeholder keys rather than literal text.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.common.upgrade.UpgradeJobFactory;
import com.vmware.h4.common.upgrade.UpgradeService;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.upgrade.AvailableUpgrades;
import com.vmware.va.upgrade.RepositoryConfig;
import com.vmware.va.upgrade.UpgradeRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(tags = "upgrades")
public class UpgradeController {

   protected final UpgradeService upgradeService;
   protected final UpgradeJobFactory upgradeJobFactory;

   public UpgradeController(UpgradeService upgradeService, UpgradeJobFactory upgradeJobFactory) {
      this.upgradeService = upgradeService;
      this.upgradeJobFactory = upgradeJobFactory;
   }

   /**
    * GET and POST share the path /upgrade/repository-url and differ only by method, as do the
    * check and apply endpoints on /upgrade.
    */
   @ApiOperation(nickname = "upgrade-get-repo-config",
         value = "${upgrade.get.repo.config.summary}",
         notes = "${upgrade.get.repo.config.notes}")
   @RequestMapping(method = RequestMethod.GET, value = "/upgrade/repository-url")
   public RepositoryConfig getRepoConfig() {
      return upgradeService.getRepoConfig();
   }

   @ApiOperation(nickname = "upgrade-set-repo-config",
         value = "${upgrade.set.repo.config.summary}",
         notes = "${upgrade.set.repo.config.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/upgrade/repository-url")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void setRepoConfig(@RequestBody RepositoryConfig config) {
      upgradeService.setRepoConfig(config);
   }

   @ApiOperation(nickname = "upgrade-check",
         value = "${upgrade.check.summary}",
         notes = "${upgrade.check.notes}")
   @RequestMapping(method = RequestMethod.GET, value = "/upgrade")
   public ApiTask<AvailableUpgrades> checkUpgrades() {
      // The response is typed ApiTask<AvailableUpgrades>, so callers reach the list of upgrades
      // through the returned task.
      return upgradeJobFactory.checkUpgradesJob();
   }

   @ApiOperation(nickname = "upgrade-do",
         value = "${upgrade.do.summary}",
         notes = "${upgrade.do.notes}")
   @RequestMapping(method = RequestMethod.POST, value = "/upgrade")
   public ApiTask<Void> upgrade(@RequestBody UpgradeRequest request) {
      // Only toBranch is taken from the request body; any other field of UpgradeRequest is not
      // used here.
      return upgradeJobFactory.upgradeJob(request.toBranch);
   }

}
