/*
 * Adds or removes vCloud protection metadata on a vApp. When the metadata service starts a vCloud
 * task, the job hands the task id to nextStep so that it finishes when the task does. Untagging
 * treats a vApp that no longer exists as a warning rather than a failure. A null task from the
 * service ends the job at once.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.api.exceptions.VappNotFoundException;
import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.cloud.service.VcloudErrorHelper;
import com.vmware.h4.cloud.service.VcloudMetadataService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.exception.VcloudException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tags or untags a Vapp as protected
 */
public class TagVappJob extends C4BaseJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(TagVappJob.class);

   @Autowired
   protected VcloudMetadataService metadataService;
   @Autowired
   protected VcloudErrorHelper vcloudErrorHelper;

   protected final String vcdVappId;
   protected final boolean tag;

   /**
    * @param vcdVappId    vappId to tag
    * @param tag          true=Tag vapp as protected, false=remove tag
    */
   public TagVappJob(String vcdVappId, boolean tag) {
      this.vcdVappId = vcdVappId;
      this.tag = tag;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.info("Started {} job for Vapp {}", tag ? "TAG" : "UNTAG", vcdVappId);
      jobExecution.onProgress(1);

      TaskType vcdTask;
      if(tag) {
         vcdTask = metadataService.tagVappAsProtected(vcdVappId);
      } else {
         // Only the untag path catches errors; a failure while tagging propagates unchanged.
         try {
            vcdTask = metadataService.untagVappAsProtected(vcdVappId);
         } catch (VcloudException e) {
            // A missing vApp is reported as a VappNotFoundException warning and the job returns
            // with no result; any other vCloud error is rethrown.
            if(vcloudErrorHelper.isVappMissing(e)) {
               log.info("vApp {} does not exist anymore.", vcdVappId);
               jobExecution.onWarning(new VappNotFoundException(vcdVappId), null);
               return null;
            }

            throw e;
         }
      }

      // The metadata service can return no task; the job then logs it as disabled and returns
      // without waiting.
      if(vcdTask == null) {
         log.info("Disabled {} job for Vapp {}", tag ? "TAG" : "UNTAG", vcdVappId);
         return null;
      }

      // The job completes through nextStep on the vCloud task id; the callback only logs
      // completion and yields null.
      return nextStep(jobExecution, vcdTask.getId(),
            (v, id) -> {
               log.info("Finished {} job for Vapp {}", tag ? "TAG" : "UNTAG", vcdVappId);
               return null;},
            99);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // Identifies the job to the job engine by a private workflow name, the "Vapp" entity type
      // and this vApp id.
      return new WorkflowInfo("__private_tagVapp", "Vapp", vcdVappId, true, null);
   }
}
