/*
 * Configures the local h4dm site. It renames the site from the request, starts preparing the
 * migration ISO and, once that task succeeds, adds each allowed vCenter to the data mover.
 * nextStep chains the ISO task either to enableVcenters or to onFail with a converted exception.
 * enableVcentersImpl polls for allowed vCenters by rescheduling itself through
 * jobEngine.resumeLater on the retry scheduler instead of blocking a thread. It finishes by
 * returning the current h4dm info.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.ConfigurationInProgressFault;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.services.AllowedVcentersService;
import com.vmware.h4.replicator.services.ConfigService;
import com.vmware.h4dm.api.model.SiteUpdate;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Enables all vCenters which this hms can manage.
 */
public class ConfigureH4dmJob extends BaseDmReplicationJob<H4dmInfo> {

   private static final Logger log = LoggerFactory.getLogger(ConfigureH4dmJob.class);

   @Autowired
   protected AllowedVcentersService allowedVcentersService;

   @Autowired
   protected ConfigService configService;

   @Qualifier("jobRetryScheduler")
   @Autowired
   protected ScheduledExecutorService jobRetryScheduler;

   protected final ConfigureH4dmRequest request;

   public ConfigureH4dmJob(ConfigureH4dmRequest request) {
      this.request = request;
   }

   @Override
   public H4dmInfo execute(JobExecution<H4dmInfo> jobExecution) {
      log.info("Configuring local h4dm with site info {}", request);

      // The client is closed when execute returns. The continuation registered by nextStep runs
      // later and goes through dataMoverService, not this client.
      try (DataMoverClient client = dataMoverConnector.acquire()) {
         // update name and description of the site
         UUID h4dmLocalSiteId = client.listSites().stream()
               .filter(s -> Boolean.TRUE.equals(s.isLocal))
               .map(s -> s.id)
               .findFirst()
               .orElseThrow();
         // The local site is the first listed site with isLocal set. If none exists, orElseThrow
         // ends the job with NoSuchElementException before anything is changed.
         client.updateSite(h4dmLocalSiteId, new SiteUpdate(request.name, request.description));

         jobExecution.onProgress(10);

         // prep mig iso
         log.info("Preparing the cold mig iso in h4dm...");
         ApiTask<Void> task = client.prepareIso();
         // On failure of the ISO task the job is failed through onFail, and no vCenter is added.
         return nextStep(jobExecution, task, 30,
               ignored -> enableVcenters(jobExecution),
               e -> jobExecution.onFail(exceptionConverter.convert(e))
         );
      }
   }

   protected H4dmInfo enableVcenters(JobExecution<H4dmInfo> jobExecution) {
      log.info("Adding vcenters to h4dm...");

      jobExecution.onProgress(50);
      // Starting at 60 attempts with a 1000 ms delay between them gives allowed vCenters roughly a
      // minute to appear.
      return enableVcentersImpl(jobExecution, 60);
   }

   protected H4dmInfo enableVcentersImpl(JobExecution<H4dmInfo> jobExecution, int attempt) {
      log.debug("Enabling vCenters in h4dm, attempt {}", attempt);
      // When the attempts are used up, the job fails with ConfigurationInProgressFault.
      if (attempt <= 0) {
         throw new ConfigurationInProgressFault();
      }
      Set<String> allowedVcenters = allowedVcentersService.allAllowedVcenters();
      if(allowedVcenters.isEmpty()) { // there are no allowed vCenters yet
            // re-schedule ourselves so the thread can be released until
            // the next time the job executes
            jobExecution.touch();
            // Each retry passes attempt - 1. Starting from 60, a call that still finds no vCenters
            // and reaches 0 throws instead of rescheduling.
            return jobEngine.resumeLater(jobRetryScheduler, 1000L, jobExecution,
                  (j) -> enableVcentersImpl(jobExecution, attempt - 1));
      }

      // add all allowed vCenters to h4dm
      log.debug("Enabling vCenters in h4dm: {}", allowedVcenters);
      // Each vCenter is added one by one, with a touch after every addition so a long list keeps
      // the job active.
      allowedVcenters.forEach(vcId -> {
         dataMoverService.addVim(vcId);
         //touch after vCenter was added to h4dm
         jobExecution.touch();
      });
      return configService.getH4dmInfo();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("configure", "h4dm", null);
   }
}
