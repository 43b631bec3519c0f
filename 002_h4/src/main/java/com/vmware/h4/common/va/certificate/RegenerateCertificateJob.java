/*
 * Regenerates the appliance certificate by running a script through sudo on the keystore's
 * absolute path, then forks a reboot as a child job. The script path and the post-regeneration
 * hook are protected, so a subclass can change them without touching the execution order.
 */
package com.vmware.h4.common.va.certificate;

import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.subprocess.Subprocess;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegenerateCertificateJob implements Job<Void> {
   private final JobEngine jobEngine;
   private final OsJobFactory osJobFactory;
   private final String keystoreLocation;
   private static final String SUDO = "/usr/bin/sudo";
   private static final String REGENERATE_CERTIFICATE_CMD = "/opt/vmware/h4/bin/regenerate-certificate";
   protected static final Logger log = LoggerFactory.getLogger(RegenerateCertificateJob.class);

   public RegenerateCertificateJob(JobEngine jobEngine, OsJobFactory osJobFactory, String keystoreLocation) {
      this.jobEngine = jobEngine;
      this.osJobFactory = osJobFactory;
      this.keystoreLocation = keystoreLocation;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.info("Regenerating certificate ...");
      try {
         // The script is given at most 60000 ms. An IOException from it fails the job as a
         // RuntimeException before the hook or the reboot can run.
         Subprocess.exec(60000L, new String[]{SUDO, getScriptLocation(), new File(keystoreLocation).getAbsolutePath()});
         onCertRegen();

         // The reboot child is mapped onto the 50 to 99 range of this execution's progress, and
         // its result is dropped by the results -> null combiner.
         ChildJobManager<Void, Void> jobMgr =
            new ChildJobManager<>(jobExecution, 50D, 99D, osJobFactory.mkRebootJob(true), results -> null);
         jobMgr.fork(jobExecution.user, jobEngine, null);

         return null;
      } catch (IOException e) {
         throw new RuntimeException("Certificate generation failed", e);
      }
   }

   protected String getScriptLocation() {
      return REGENERATE_CERTIFICATE_CMD;
   }

   /**
    * Empty by default; it runs only after the script has succeeded and before the reboot is
    * forked.
    */
   protected void onCertRegen() {
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("regenerateCertificate", "appliance", null);
   }
}
