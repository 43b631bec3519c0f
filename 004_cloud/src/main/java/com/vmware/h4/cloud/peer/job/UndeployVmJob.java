/*
 * Undeploys one VM inside a vApp as a locked job, keyed on the vApp id so it runs one at a time
 * with vApp undeploys and other VM undeploys in that vApp. execute creates the JobLock, reports
 * progress 1 and passes onLocked as the lock callback. onLocked reads the vApp, finds the VM among
 * its children, and returns null with no task if the vApp or the VM is already undeployed or the
 * VM is missing; otherwise it starts the undeploy task and hands its id to nextStep. onCompleted
 * releases the lock.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.job.C4BaseJob;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.UndeployVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UndeployVmJob extends C4BaseJob implements Job<Void>, JobListener<Void> {
   
   private static final Logger log = LoggerFactory.getLogger(UndeployVmJob.class);
   
   protected JobLock undeployLocker;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   protected final String vappId;
   protected final String vmId;
   /**
    * True selects the "powerOff" undeploy action, false selects "default".
    */
   protected final boolean powerOff;
   
   public UndeployVmJob(String vappId, String vmId, boolean powerOff) {
      this.vappId = vappId;
      this.vmId = vmId;
      this.powerOff = powerOff;
   }
   
   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      undeployLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      log.debug("Executing undeploy VM {} job..", vmId);
      jobExecution.onProgress(1);
      
      // Keyed by vappId, not vmId, so two VMs of the same vApp are never undeployed at once by
      // this job.
      String lockId = "undeploy_vapp_" + vappId;
      return undeployLocker.lock(
         lockId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution, unused -> onLocked(jobExecution));
   }

   protected Void onLocked(JobExecution<Void> jobExecution) {
      // Stays null when no child matches vmId; the check below uses that null to detect a missing
      // VM.
      VmType vm = null;
      TaskType undeployVmTask;
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         VAppType vapp = vcloud.getVapp(vappId);
         
         if (!vapp.isDeployed()) {
            log.info("vApp is already undeployed: {}, nothing to do..", vappId);
            return null;
         }

         boolean allOtherVmsUndeployed = true;
         for (VmType child : vapp.getChildren().getVm()) {
            // Child ids arrive as URNs and urn2id reduces them to plain ids, so vmId is compared
            // in plain form.
            if (vmId.equals(VcdApiUtil.urn2id(child.getId()))) {
               vm = child;
               continue;
            }
            allOtherVmsUndeployed = allOtherVmsUndeployed && !child.isDeployed();
         }

         if (vm == null) {
            log.warn("Unable to find a VM {} in vApp {}", vmId, vappId);
            // A missing VM is reported as a warning, not a failure: the job ends with null and no
            // vCloud task is started.
            jobExecution.onWarning(new VirtualMachineNotFoundException(vmId), null);
            return null;
         }
         
         if (!vm.isDeployed()) {
            log.info("VM is already undeployed: {}, nothing to do..", vmId);
            return null;
         }
         
         
         UndeployVAppParamsType undeployParams = new UndeployVAppParamsType();
         undeployParams.setUndeployPowerAction(powerOff ? "powerOff" : "default");
            
         log.debug("Undeploying VM {}..", vmId);
         undeployVmTask = vcloud._undeployVm(vmId, undeployParams);

      } catch (Exception e) {
         log.error("Failed to undeploy VM {}.", vmId, e);
         // Every exception, including from acquire and getVapp, is logged and then passed through
         // exceptionConverter, whose result is thrown.
         throw exceptionConverter.convert(e);
      }
      
      // undeployVmTask is assigned on every path that reaches this line; the continuation only
      // logs.
      return nextStep(jobExecution, undeployVmTask.getId(), (unused, taskId) -> {
         log.debug("Undeployed VM: {}", vmId);
         return null;
      }, 99);
   }

   @Override
   public void onCompleted(Task<Void> completedTask) {
      undeployLocker.releaseLock();
   }
   
   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("__private_undeployVm", "VcdVm", vmId, true, null);
   }

}
