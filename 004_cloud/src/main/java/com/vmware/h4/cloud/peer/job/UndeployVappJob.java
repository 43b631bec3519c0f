/*
 * Undeploys a vApp through the vCloud client as a job that holds a per-vApp lock while it works.
 * execute builds a JobLock, reports progress 1 and gives the lock onLocked as its callback under
 * the id "undeploy_vapp_" plus the vApp id. onLocked reads the vApp, stops early if it is not
 * deployed, refuses when VMs are still on unless powerOffVms is set, then starts the vCloud
 * undeploy task and passes its id to nextStep. onCompleted releases the lock, so it relies on
 * execute having created undeployVappLocker first.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVappException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.vcloud.api.rest.schema_v1_5.ResourceEntityType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.UndeployVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.VcloudClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UndeployVappJob extends C4BaseJob implements Job<Void>, JobListener<Void> {
   
   private static final Logger log = LoggerFactory.getLogger(UndeployVappJob.class);

   /**
    * Created anew in every execute call and released in onCompleted; it is null until execute
    * runs, so onCompleted called before execute would throw NullPointerException.
    */
   protected JobLock undeployVappLocker;

   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected TaskRepo<?, ?> taskRepo;
   
   protected final String vappId;
   /**
    * True selects the "powerOff" undeploy action; false requires every VM to be off already and
    * fails the job otherwise.
    */
   protected final boolean powerOffVms;
   
   public UndeployVappJob(String vappId, boolean powerOffVms) {
      this.vappId = vappId;
      this.powerOffVms = powerOffVms;
   }
   
   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      undeployVappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      log.debug("Executing undeploy vApp {} job..", vappId);
      jobExecution.onProgress(1);
      
      // UndeployVmJob builds its lock id the same way from the vApp id, so undeploying this vApp
      // and undeploying any VM in it wait on one lock.
      String lockId = "undeploy_vapp_" + vappId;
      return undeployVappLocker.lock(
         lockId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution, unused -> onLocked(jobExecution));
   }
   
   protected Void onLocked(JobExecution<Void> jobExecution) {
      TaskType powerOffTask;
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         VAppType vapp = vcloud.getVapp(vappId);

         // An undeployed vApp returns null before any task is started, so nextStep is never
         // reached in that case.
         if (!vapp.isDeployed()) {
            log.info("vApp is already undeployed: {}, nothing to do..", vappId);
            return null;
         }
         
         if (!powerOffVms) {
            // allMatch over an empty VM list yields true, so a vApp with no VMs passes; any status
            // other than the powered-off id counts as running.
            boolean allVmsAreOff = vapp.getChildren().getVm().stream()
               .map(ResourceEntityType::getStatus)
               .allMatch(s -> s == Const.ResourceStatus.POWERED_OFF.getId());
         
            if (!allVmsAreOff) {
               log.warn("One or more VMs are still running in the vApp: {} at site {}", vappId, runtimeConfig.localSite());
               // Thrown inside the try, so it either passes the GenericServerException branch
               // unchanged or is logged and replaced by a new FailedToPowerOffVappException;
               // either way the caller gets that type.
               throw new FailedToPowerOffVappException(vappId, runtimeConfig.localSite());
            }
         }
         
         UndeployVAppParamsType undeployParams = new UndeployVAppParamsType();
         undeployParams.setUndeployPowerAction(powerOffVms ? "powerOff" : "default");
         powerOffTask = vcloud._undeployVapp(vappId, undeployParams);
         
      } catch (GenericServerException e) {
         throw e;
      } catch (Exception e) {
         log.error("Failed to undeploy vapp {}.", vappId, e);
         throw new FailedToPowerOffVappException(vappId, runtimeConfig.localSite());
      }
      

      // powerOffTask is always assigned when control gets here, since every other path returned or
      // threw; the continuation only logs and yields null.
      return nextStep(
         jobExecution,
         powerOffTask.getId(),
         (unused, taskId) -> {
            log.debug("Undeployed vApp: {}", vappId);
            return null;
         },
         99);
   }

   @Override
   public void onCompleted(Task<Void> completedTask) {
      // Freeing the lock here lets the next vApp or VM undeploy for the same vApp proceed.
      undeployVappLocker.releaseLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("__private_undeployVapp", "Vapp", vappId, true, null);
   }
}
