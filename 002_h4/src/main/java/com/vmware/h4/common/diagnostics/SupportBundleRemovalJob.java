/*
 * Deletes a support bundle as a job-engine job. The subclass first removes dependent bundles, then
 * the local bundle file and its repository record are deleted. A failure to remove dependents only
 * raises a warning, so the local cleanup still runs.
 */
package com.vmware.h4.common.diagnostics;

import com.vmware.h4.exceptions.common.FailedToDeleteDependentSupportBundleException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Remove support bundle by id.
 *
 */
public abstract class SupportBundleRemovalJob implements Job<Void> {

   private static final Logger log = LoggerFactory.getLogger(SupportBundleRemovalJob.class);

   protected final UUID bundleId;

   @Autowired
   protected SupportBundleRepo supportBundleRepo;
   @Autowired
   protected SupportBundleService supportBundleService;

   /**
    * Initialize a new SupportBundleRemovalJob.
    *
    * @param bundleId
    */
   public SupportBundleRemovalJob(UUID bundleId) {
      this.bundleId = bundleId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      try {
         deleteDependentBundles(jobExecution);
      } catch(SuspendExecution se) {
         throw se;
      } catch(Exception e) {
         log.warn("Could not delete one or more dependent support bundles.", e);
         jobExecution.onWarning(new FailedToDeleteDependentSupportBundleException(), e);
      }
      return finishCleanup(jobExecution);
   }

   protected Void finishCleanup(JobExecution<Void> jobExecution) {
      // The file is deleted before the record, and progress jumps straight to 95.
      supportBundleService.deleteBundle(bundleId);
      jobExecution.onProgress(95);

      try {
         supportBundleRepo.delete(bundleId);
      } catch(EmptyResultDataAccessException e) {
         log.info("Support bundle with id {} was already deleted or never existed.", bundleId);
      }

      return null;
   }

   protected abstract void deleteDependentBundles(JobExecution<Void> jobExecution);

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("remove", "supportBundle",
            bundleId.toString());
   }
}
