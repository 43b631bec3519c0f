/*
 * Registers a VM on a vCenter from a .vmx path, unregisters it, reloads an existing VM from
 * another .vmx, and deletes config files that a VM no longer uses. Each public method opens its
 * own VcConnection through VcConnector in try-with-resources and creates stubs for the managed
 * objects it needs. For calls that return a task, it waits through MonitorBackedTaskHelper and
 * passes JobExecution.touch as the progress callback. Registration retries under suffixed names
 * while the name is taken, and maps vCenter faults to the replicator's own exceptions.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.exceptions.FailedToDeleteFileException;
import com.vmware.h4.replicator.api.exceptions.FailedToRegisterVirtualMachine;
import com.vmware.h4.replicator.api.exceptions.FailedToReloadVmException;
import com.vmware.h4.replicator.api.exceptions.FailedToUnregisterVmException;
import com.vmware.h4.replicator.api.exceptions.vim.ResourcePolicyViolationException;
import com.vmware.h4.replicator.model.RegisteredVmInfo;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** A helper for registering a Shadow VM. */
@Component
public class RegisterVmUtils {

   private static final Logger log = LoggerFactory.getLogger(DiskHelper.class);

   @Autowired private VcConnector vcConnector;

   @Autowired protected MonitorBackedTaskHelper taskHelper;

   /**
    * Resolves the target folder first, then makes at most 100 registration attempts and returns
    * the VM reference from the task result with the name that finally worked. Example with vmName
    * "web": attempt 0 uses "web", and each duplicate moves on to "web (1)", "web (2)" and so on.
    */
   public <T> RegisteredVmInfo registerVm(JobExecution<T> jobExecution, UUID managerId,
           String vcId, ManagedObjectReference folderRef, ManagedObjectReference poolRef,
           ManagedObjectReference hostRef, String vmxFilePath, String vmName) {

      // A one-element array lets the error-handler lambda read the name currently being tried
      // while the loop replaces it; a plain local could not be reassigned and still be captured.
      String[] targetName = { vmName };
      // The monitoring connection is closed whether the method returns, throws or runs out of
      // attempts.
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         Folder folder = resolveVmFolder(vcConn, folderRef, poolRef);

         // The job is touched before and after each slow vCenter step, and the task helper gets
         // touch as its callback while it waits.
         jobExecution.touch();

         // Try to register the shadow VM.
         for (int i = 0; i < 100; i++) {
            try {
               ManagedObjectReference registerVmTaskRef =
                     folder.registerVm(vmxFilePath, targetName[0], false, poolRef, hostRef);
               jobExecution.touch();
               // handleError returns without throwing only for DuplicateName; every other task
               // error ends up as an exception.
               Object result = taskHelper
                     .awaitSuccess(registerVmTaskRef, vcConn.getSettings(),
                           error -> handleError(error, folderRef, poolRef, hostRef, targetName[0]),
                           jobExecution::touch);
               jobExecution.touch();

               // A null task result leads to a retry under the next suffixed name.
               if (result != null) {
                  return new RegisteredVmInfo((ManagedObjectReference) result, targetName[0]);
               } else {
                  // An unsuccessful, but not erroneous, registration attempt due to a duplicate;
                  // retry with a different name.
                  targetName[0] = vmName + " (" + (i + 1) + ")";
               }
            } catch (DuplicateName e) {
               targetName[0] = vmName + " (" + (i + 1) + ")";
               log.warn("Duplicate recovery vm name " + targetName[0], e);
            } catch (OutOfBounds | InsufficientResourcesFault ooe) {
               // Resource faults from the register call are reported as a policy violation instead
               // of a registration failure.
               throw new ResourcePolicyViolationException();
            } catch (BadUserInput e) {
               // A missing pool, host or folder is reported as bad user input naming it.
               throw e;
            } catch (Exception e) {
               // Any other failure, including the FailedToRegisterVirtualMachine raised by
               // handleError, ends the loop at once without a retry.
               log.error("Failed to register VM.", e);
               throw new FailedToRegisterVirtualMachine(targetName[0]);
            }
         }
      }

      // Reached only when all 100 attempts failed on a duplicate name; the message carries the
      // last suffixed name, for example "web (100)".
      throw new FailedToRegisterVirtualMachine(targetName[0]);
   }

   /**
    * Uses the monitoring connection with the higher timeout. Only TaskInProgress and
    * InvalidPowerState are wrapped with the VM's moref value. Other exceptions propagate
    * unchanged.
    */
   public void unregisterVm(UUID managerId, String vcId, RegisteredVmInfo registedVm) {
      try {
         try (VcConnection vcConn = vcConnector.acquireMonConnHigherTimeout(managerId, vcId)) {
            VirtualMachine vm =
                  vcConn.createStub(VirtualMachine.class, registedVm.moRef);
            vm.unregister();
         }
      } catch (TaskInProgress | InvalidPowerState e) {
         throw new FailedToUnregisterVmException(registedVm.moRef.getValue(), vcId, e);
      }
   }

   /**
    * When no folder is given, falls back to the VM folder of the datacenter that contains the
    * resource pool. Because folderRef is reassigned, an error message then names that datacenter
    * folder.
    */
   private Folder resolveVmFolder(VcConnection vcConn, ManagedObjectReference folderRef,
         ManagedObjectReference poolRef) {
      if (folderRef == null) {
         ManagedObjectReference dcRef =
               ManagedEntityHelper.getParentOfType(vcConn, poolRef, Datacenter.class);
         Datacenter dc = vcConn.createStub(Datacenter.class, dcRef);
         folderRef = dc.getVmFolder();
      }
      Folder folder = vcConn.createStub(Folder.class, folderRef);

      try {
         // The config status is read only to check that the folder exists. A missing folder
         // becomes BadUserInput before any registration is tried.
         folder.getConfigStatus();
      } catch (ManagedObjectNotFound e) {
         throw new BadUserInput("placement.failover.vmfolder", folderRef.getValue());
      }
      return folder;
   }

   /**
    * Task-failure handler for registerVm. DuplicateName returns quietly so the loop renames and
    * retries. A ManagedObjectNotFound for a pool, host or folder becomes BadUserInput that names
    * that input. Anything else, including a not-found for another type, becomes
    * FailedToRegisterVirtualMachine.
    */
   private static void handleError(Exception error, ManagedObjectReference folderRef,
         ManagedObjectReference poolRef, ManagedObjectReference hostRef, String vmName) {
      if (error instanceof DuplicateName) {
         log.warn("The vCenter already has a VM with name {}", vmName);
         // Best effort
         return;
      } else {
         log.debug("An unhandled exception occurred, while trying to register vm {}", vmName,
               error);
      }
      if (error instanceof ManagedObjectNotFound) {
         final ManagedObjectNotFound notFound = (ManagedObjectNotFound) error;
         // The type of the missing object is compared with the VMODL type names of ResourcePool,
         // HostSystem and Folder to pick which input to report.
         final String typeOfManagedObject = notFound.getObj().getType();
         if (MoRef.getVmodlTypeName(ResourcePool.class).equals(typeOfManagedObject)) {
            throw new BadUserInput("placement.failover.pool", poolRef.getValue());
         }
         if (MoRef.getVmodlTypeName(HostSystem.class).equals(typeOfManagedObject)) {
            throw new BadUserInput("placement.failover.host", hostRef.getValue());
         }
         if (MoRef.getVmodlTypeName(Folder.class).equals(typeOfManagedObject)) {
            throw new BadUserInput("placement.failover.vmfolder", folderRef.getValue());
         }
      }
      throw new FailedToRegisterVirtualMachine(vmName);
   }

   /**
    * Reloads an existing shadow VM from a new .vmx path and returns its reference with the name
    * read after the reload. The exception thrown by the task error handler is also caught by the
    * outer catch and wrapped again, so callers always get FailedToReloadVmException with a cause.
    */
   public <T> RegisteredVmInfo reloadVm(JobExecution<T> jobExecution, UUID managerId, String vcId,
         String vmxFilePath, String shadowVmId) {
      try {
         try (VcConnection vc = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
            VirtualMachine shadowVm = vc.createStub(VirtualMachine.class, shadowVmId);

            ManagedObjectReference reloadTask = shadowVm.reloadFromPath(vmxFilePath);
            taskHelper.awaitSuccess(reloadTask, vc.getSettings(), e -> {
               log.error("Failed to reload the image vmx {} into vm {}/{}.", vmxFilePath, shadowVm,
                     vcId, e);
               throw new FailedToReloadVmException(shadowVmId, vmxFilePath, vcId);
            }, jobExecution::touch);

            return new RegisteredVmInfo(shadowVm._getRef(), shadowVm.getName());
         }
      } catch (Exception e) {
         log.error("Failed to reload VM {}/{} from path {}.", shadowVmId, vcId, vmxFilePath, e);
         throw new FailedToReloadVmException(shadowVmId, vmxFilePath, vcId, e);
      }
   }

   /**
    * Deletes the files listed in shadowVmLayout that the VM's current layout no longer lists,
    * using the FileManager within the VM's datacenter. Delete tasks are started but not awaited;
    * only their ids are logged. A failure on one file becomes a job warning and the rest continue.
    * Any other failure is logged, so this method does not propagate exceptions.
    */
   public <T> void removeShadowVmConfigFiles(JobExecution<T> jobExecution, UUID managerId,
         String vcId, String shadowVmId, FileLayoutEx shadowVmLayout) {
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         VirtualMachine vm =
               vcConn.createStub(VirtualMachine.class, shadowVmId);
         ManagedObjectReference dcRef = ManagedEntityHelper
               .getParentOfType(vcConn, vm._getRef(), Datacenter.class);

         FileLayoutEx recoveredVmLayout = vm.getLayoutEx();
         // Example: shadow layout {a.vmx, a.nvram} and current layout {a.vmx, b.nvram} leads to
         // deleting only a.nvram. Names are matched as exact strings.
         Set<String> recoveredVmFileSet = Arrays.stream(recoveredVmLayout.file).map(f -> f.name)
               .collect(Collectors.toSet());

         FileManager fileManager = vcConn.createStub(FileManager.class,
               vcConn.getContent().getFileManager());
         Arrays.stream(shadowVmLayout.file).filter(f -> !recoveredVmFileSet.contains(f.name))
               .forEach(f -> {
                  try {
                     ManagedObjectReference taskRef = fileManager.deleteFile(f.name, dcRef);
                     log.info("Deleting {} (task: {})", f.name, taskRef.getValue());
                  } catch (Exception e) {
                     log.error("Cannot shadow vm file {}: " + f.name, e);
                     jobExecution.onWarning(new FailedToDeleteFileException(f.name, vcId), e);
                  }
               });
      } catch (Exception e) {
         log.warn("Failed to cleanup shadow VM {}/{} files.", shadowVmId, vcId, e);
      }

   }

}
