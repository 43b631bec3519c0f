/*
 * Powers off one VM in a vCenter inventory, either by force or by first asking the guest OS to
 * shut down. execute reads the runtime power state and returns early, after reloading the VM, when
 * it is already poweredOff; otherwise it dispatches on forced. guestShutdown waits for poweredOff
 * and falls back to powerOff when tools are unavailable, the power state is invalid in another
 * way, or the wait does not succeed. Each path that sees the VM end up poweredOff reloads it
 * through the job toucher. TaskInProgress and InvalidState become FailedToPowerOffVirtualMachine.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.h4.replicator.api.exceptions.VmPowerOperationFailure;
import com.vmware.h4.replicator.api.exceptions.vim.FailedToPowerOffVirtualMachine;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.VcService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.ToolsUnavailable;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class PowerOffInventoryVmJob extends SuspendableJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(PowerOffInventoryVmJob.class);

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected VcService vcService;

   @Autowired
   protected JobToucher jobToucher;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   /**
    * Defaults to 500 when the property is absent, and is passed to waitForPowerState as the poll
    * interval.
    */
   @Value("${vm.shutdown.poll.interval:500}")
   public long vmShutdownPollInterval;

   /**
    * Defaults to 90000, and is passed to waitForPowerState as the timeout that bounds the graceful
    * wait.
    */
   @Value("${vm.shutdown.timeout:90000}")
   public long vmShutdownTimeout;

   protected final String vcId;
   protected final String vmId;
   /**
    * When true, the guest shutdown attempt is skipped and a hard power-off is issued directly.
    */
   protected final boolean forced;

   public PowerOffInventoryVmJob(final String vcId, final String vmId, final boolean forced) {
      this.vcId = vcId;
      this.vmId = vmId;
      this.forced = forced;
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      log.debug("Powering off vm {} from vc {}", vmId, vcId);
      jobExecution.onProgress(0);
      // acquireLatest is used only for this initial state check; the shutdown and power-off paths
      // each acquire their own connection afterwards.
      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);

         final RuntimeInfo vmRuntimeInfo = vm.getRuntime();
         // A null runtime info is treated as not powered off, so the job goes on to shut the VM
         // down.
         if (vmRuntimeInfo != null && VirtualMachine.PowerState.poweredOff.equals(vmRuntimeInfo.getPowerState())) {
            log.debug("VM {} is already poweredOff", vmId);
            reloadVm(jobExecution, vm);
            return null;
         }
      } catch (final ManagedObjectNotFound fault) {
         log.error("Vm {} was not found", vmId, fault);
         // Only a missing VM during this check is mapped to VirtualMachineNotFoundException; other
         // faults from the check propagate as thrown.
         throw new VirtualMachineNotFoundException(vmId);
      }

      if (forced) {
         return powerOff(jobExecution);
      } else {
         return guestShutdown(jobExecution);
      }
   }

   protected Void guestShutdown(final JobExecution<Void> jobExecution) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         try {
            // shutdownGuest gives no task reference, so completion is detected by polling the
            // power state.
            vm.shutdownGuest();
            jobExecution.onProgress(20);
            // A false result falls through to the warning below and then to the hard power-off.
            if (vcService.waitForPowerState(vcConn, vmId, VirtualMachine.PowerState.poweredOff, jobExecution,
                  vmShutdownPollInterval, vmShutdownTimeout)) {
               log.debug("Virtual Machine {} has shutdown cleanly.", vmId);
               reloadVm(jobExecution, vm);
               return null;
            }
         } catch (final ToolsUnavailable e) {
            log.warn("Tools unavailable for VM {}", vmId, e);
         } catch (final InvalidPowerState ips) {
            // A shutdown request on a VM that is already off counts as success; any other invalid
            // state falls back to powerOff.
            if (VirtualMachine.PowerState.poweredOff.equals(ips.getExistingState())) {
               log.debug("VM {} is already poweredOff", vmId);
               reloadVm(jobExecution, vm);
               return null;
            }
            log.warn("Invalid power state for VM {}", vmId, ips);
         }
         log.warn("Graceful shutdown failed for VM {}", vmId);
      } catch (final TaskInProgress | InvalidState e) {

         throw new FailedToPowerOffVirtualMachine(vmId);
      }
      // Reached whenever the graceful shutdown did not confirm poweredOff, so a non-forced job can
      // still end in a forced power-off.
      return powerOff(jobExecution);
   }

   protected Void powerOff(final JobExecution<Void> jobExecution) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
         final ManagedObjectReference taskRef;
         try {
            // Unlike shutdownGuest, powerOff returns a task reference, which is tracked below.
            taskRef = vm.powerOff();
            log.debug("Forcing vm {} / {} to be powered off, waiting for vc task {}", vmId, vcId, taskRef.getValue());
            jobExecution.onProgress(25);
         } catch (final InvalidPowerState ips) {
            if (VirtualMachine.PowerState.poweredOff.equals(ips.getExistingState())) {
               log.debug("VM {} is already poweredOff", vmId);
               reloadVm(jobExecution, vm);
               return null;
            }
            // Any existing state other than poweredOff is rethrown unchanged.
            throw ips;
         }

         // The success callback reloads through a newly acquired connection instead of the local
         // stub, because the outer connection is closed once this method returns.
         return waitForVcTaskAndResume(taskRef, jobExecution, 90, vcConn.getSettings(), (ignored) -> {
            log.debug("Forced powerOff for VM {}", vmId);
            reloadVm(jobExecution);
            return null;
         }, (Consumer<Exception>) fault -> {
            // A task fault that is InvalidPowerState with existing state poweredOff counts as
            // success: the VM is reloaded and the job is resumed with a null result. Any other
            // fault fails the job with VmPowerOperationFailure.
            if (fault instanceof InvalidPowerState
                  && VirtualMachine.PowerState.poweredOff.equals(((InvalidPowerState) fault).getExistingState())) {
               log.debug("VM {} is already poweredOff", vmId);
               reloadVm(jobExecution);
               jobEngine.resume(jobExecution, (ignored) -> null);
            } else {
               log.error("Failed to power off vm {}", vmId, fault);
               jobExecution.onFail(new VmPowerOperationFailure());
            }
         });
      } catch (final TaskInProgress | InvalidState e) {
         throw new FailedToPowerOffVirtualMachine(vmId);
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("powerOffInventoryVm", "inventory", vmId);
   }

   /**
    * Acquires its own connection so that task callbacks, which have no stub in scope, can trigger
    * a reload.
    */
   private void reloadVm(final JobExecution<Void> jobExecution) {
      try (VcConnection con = vcConnector.acquire(vcId)) {
         reloadVm(jobExecution, con.createStub(VirtualMachine.class, vmId));
      }
   }

   private void reloadVm(final JobExecution<Void> jobExecution, final VirtualMachine vm) {
      log.trace("Reloading {}", vmId);
      // The reload call is wrapped in jobToucher.run together with the job execution.
      jobToucher.run(jobExecution, () -> vm.reload());
      log.debug("Reloaded {}", vmId);
   }
}
