/*
 * Builds a support bundle as a job-engine job, reporting progress at each stage. It first enforces
 * the bundle quota, then asks the subclass to gather dependent bundles, then generates, hashes and
 * records the local bundle. A failure to gather dependents only raises a warning, while a quota
 * breach or hash error fails the job. On failure, onFail asks the subclass to run its removal job.
 */
package com.vmware.h4.common.diagnostics;

import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.exceptions.common.FailedToGatherDependentSupportBundlesException;
import com.vmware.h4.exceptions.common.SupportBundleQuotaExceededException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Collect a support bundle. First gather support bundles of dependent services,
 * then generate the local support bundle and record it.
 *
 */
public abstract class SupportBundleJob implements Job<SupportBundleInfo>,
      JobListener<SupportBundleInfo> {

   private static final Logger log = LoggerFactory.getLogger(SupportBundleJob.class);

   /**
    * One id names the output file, the repository record and the workflow entry.
    */
   protected final UUID bundleId;
   protected final String owner;

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;
   @Autowired
   protected SupportBundleRepo supportBundleRepo;
   @Autowired
   protected SupportBundleService supportBundleService;
   /**
    * Defaults to 10 when the property is unset.
    */
   @Value("${diagnostics.bundle.quota:10}")
   protected long supportBundleQuota;

   /**
    * Initialize a new SupportBundleJob.
    *
    * @param bundleId
    */
   public SupportBundleJob(UUID bundleId, String owner) {
      this.bundleId = bundleId;
      this.owner = owner;
   }

   @Override
   public SupportBundleInfo execute(JobExecution<SupportBundleInfo> jobExecution) {
      jobExecution.onProgress(0);
      // The quota counts every stored bundle, not per owner; with a quota of 10 and 10 bundles
      // stored, the next job fails at once before any gathering.
      long bundleCount = supportBundleRepo.count();
      if(bundleCount >= supportBundleQuota) {
         throw new SupportBundleQuotaExceededException(supportBundleQuota + "", bundleCount + "");
      }
      jobExecution.onProgress(10);

      try {
         gatherDependentBundles(jobExecution, bundleId);
      } catch(SuspendExecution se) {
         throw se;
      } catch(Exception e) {
         log.error("Could not gather dependent bundles for " + bundleId, e);
         jobExecution.onWarning(new FailedToGatherDependentSupportBundlesException(), e);
      }
      jobExecution.onProgress(50);

      return generateSupportBundle(jobExecution);
   }

   protected SupportBundleInfo generateSupportBundle(JobExecution<SupportBundleInfo> jobExecution) {
      // The output path and timestamp are taken before generation starts, so the recorded time
      // marks when generation began.
      final File output = supportBundleService.getBundlePath(bundleId);
      final Date now = new Date();
      supportBundleService.generate(bundleId, jobExecution);
      jobExecution.onProgress(70);

      String sha;
      try {
         // The hash is computed over the finished file; an IOException is rethrown unchecked,
         // failing the job before any repository record is written.
         sha = supportBundleService.sha(output, hashUtil);
      } catch(IOException e) {
         log.error("Could not compute SHA for: " + output.getAbsolutePath());
         throw new RuntimeException(e);
      }
      jobExecution.onProgress(90);

      // The record is written last, so a bundle appears in the repository only after its file and
      // hash exist.
      return supportBundleRepo.create(bundleId, now, sha, owner);
   }

   @Override
   public void onFail(Exception ex) {
      //clean up whatever was produced before the failure
      executeSupportBundleRemovalJob();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("generate", "supportBundle",
            bundleId.toString());
   }

   protected abstract void gatherDependentBundles(JobExecution<SupportBundleInfo> jobExecution,
         UUID bundleId);

   protected abstract void executeSupportBundleRemovalJob();
}
