/*
 * Cleans up after a seed vm. While one vc connection is open, it gathers the vm's metadata file
 * paths and host-log file paths and finds the datacenter that owns the vm's vmx datastore. It then
 * runs an unregister child job for the vm, and after that deletes the gathered files through the
 * vc file manager. The paths and the datacenter are read before unregistering and reach the
 * deletion step through the child job's callback.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Unregisters a stub vm and deletes all leaked metadata files from the seed vm's datastore.
 */
public class DeleteSeedVmFilesJob extends SuspendableJob<Void> {
   private static final Logger log = LoggerFactory.getLogger(DeleteSeedVmFilesJob.class);

   private static final Set<String> FILE_SUFFIXES = Set.of(
         ".vmx",
         ".vmsd",
         ".vmsn",
         "-aux.xml",
         ".nvram",
         ".hlog",
         ".vmxf",
         ".vmem",
         ".vswp",
         ".vmss",
         ".log");

   /**
    * The extraConfig key whose value names a host log file; it is matched ignoring case.
    */
   private static final String HOST_LOG_KEY = "migrate.hostLog";

   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected JobFactory jobFactory;
   @Autowired
   protected DatastoreHelper datastoreHelper;
   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   protected final String replicationId;
   protected final String vcId;
   protected final String vmId;

   public DeleteSeedVmFilesJob(final String replicationId, final String vcId, final String vmId) {
      this.replicationId = replicationId;
      this.vcId = vcId;
      this.vmId = vmId;
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      log.debug("Delete seed files for vm {} from vc {}", vmId, vcId);

      destinationReplicationRepo.findById(replicationId);
      final Set<String> leakedSeedVmFilePaths;
      final ManagedObjectReference dcRef;

      // The connection is closed at the end of this block, before the child job runs. dcRef and
      // the path set are assigned inside it and stay final so the callback lambda can capture
      // them.
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);

         leakedSeedVmFilePaths = collectLeakedSeedVmFilePaths(vm);

         // Progress reaches 20 once the paths are collected; the unregister child job later
         // reports within the range 30 to 40.
         jobExecution.onProgress(20);

         final Datastore ds = vcConn
               .createStub(Datastore.class,
                     datastoreHelper.getVmxDatastore(vcConn, vm)
               );

         dcRef = ManagedEntityHelper.getParentOfType(vcConn, ds._getRef(), Datacenter.class);
      }

      // removeLeakedFiles is passed as the child job's callback rather than called here, so
      // deletion follows the unregister step.
      return childJob(jobFactory.mkUnregisterInventoryVmJob(vcId, vmId), jobExecution, 30, 40,
            (__) -> removeLeakedFiles(jobExecution, dcRef, leakedSeedVmFilePaths));
   }

   protected Set<String> collectLeakedSeedVmFilePaths(final VirtualMachine vm) {
      final Set<String> filePaths = new HashSet<>();
      final FileLayoutEx.FileInfo[] layoutExFiles = vm.getLayoutEx().getFile();
      final ConfigInfo vmConfigInfo = vm.getConfig();

      if (layoutExFiles != null) {
         filePaths.addAll(Arrays.stream(layoutExFiles)
               .map(FileLayoutEx.FileInfo::getName)
               .filter(f -> (FILE_SUFFIXES.contains(f.substring(f.lastIndexOf(".")))) || f.endsWith("-aux.xml"))
               .collect(Collectors.toSet()));
      }

      // Adds one path per host-log option. The path is the option's value appended straight after
      // the log directory, with no separator inserted.
      if (vmConfigInfo.extraConfig != null) {
         filePaths.addAll(Arrays.stream(vmConfigInfo.extraConfig)
               .filter((conf) -> conf.key.equalsIgnoreCase(HOST_LOG_KEY))
               .map((conf) -> String
                     .format("%s%s", vmConfigInfo.files.getLogDirectory(), ((OptionValue) conf).value.toString()))
               .collect(Collectors.toSet()));
      }

      // A set, so a file found through both sources is deleted only once.
      return filePaths;
   }

   public Void removeLeakedFiles(final JobExecution<Void> jobExecution,
                                 final ManagedObjectReference dcRef,
                                 final Set<String> filePaths) {
      log.info("Removing leaked files for vm {} in vc {}", vmId, vcId);

      // A fresh connection is acquired because the one used in execute has already been closed.
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         final FileManager fileManager = vcConn.createStub(FileManager.class, vcConn.getContent().getFileManager());

         filePaths.forEach((filePath) -> {
            try {
               jobExecution.touch();
               // Starts a delete task and logs its id without waiting for the task to finish.
               ManagedObjectReference taskRef = fileManager.deleteFile(filePath, dcRef);
               log.info("Deleting {} (task: {})", filePath, taskRef.getValue());

            } catch (InvalidDatastore | FileFault e) {
               log.error("Cannot delete seed vm file {}", filePath, e);
               // The converted exception escapes forEach, so files later in the set are not
               // attempted; the order of a HashSet is unspecified.
               throw exceptionConverter.convert(e);
            }
         });
      }

      return null;
   }


   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("deleteSeedFiles", "replication", replicationId);
   }
}
