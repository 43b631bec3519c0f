/*
 * Specializes the base certificate regeneration job for the replicator by supplying the path of
 * its regeneration script through getScriptLocation. The job engine, OS job factory and keystore
 * location are passed unchanged to the base constructor.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.va.certificate.RegenerateCertificateJob;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.JobEngine;

/**
 * A RegenerateReplicatorCertificateJob represents a job that regenerates the replicator
 * certificate locally.
 */
public class RegenerateReplicatorCertificateJob extends RegenerateCertificateJob {

   /**
    * Absolute path of the script, returned unchanged by getScriptLocation.
    */
   private static final String REGENERATE_CERTIFICATE_CMD = "/opt/vmware/h4/bin/regenerate-replicator-certificate.py";

   public RegenerateReplicatorCertificateJob(final JobEngine jobEngine, final OsJobFactory osJobFactory,
         final String keystoreLocation) {
      super(jobEngine, osJobFactory, keystoreLocation);
   }

   @Override
   protected String getScriptLocation() {
      return REGENERATE_CERTIFICATE_CMD;
   }
}
