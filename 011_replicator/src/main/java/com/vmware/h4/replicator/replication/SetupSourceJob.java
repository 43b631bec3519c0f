/*
 * Sets up the source side of a replication on vCenter. It checks the on-prem token, saves the
 * source replication and the destination LWD settings, opens an LWD proxy route, and then asks the
 * HBR manager to enable replication for the VM, or to reconfigure a dormant one. vCenter tasks
 * finish asynchronously, so execute returns null. The job continues through waitForVcTaskAndResume
 * callbacks into finishSetupSource, which marks the filter configured, sets monitoring from the VM
 * power state and polls the VM. If enabling fails because replication is already enabled, the
 * stale replication is disabled first and then enabled again.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.exceptions.FailedToDisableStaleReplicationException;
import com.vmware.h4.replicator.api.exceptions.UnconfiguredStaleSourceVmWarning;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.monitoring.source.SourceGroupMonitor;
import com.vmware.h4.replicator.replication.util.HostEncryptionService;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.services.onprem.OnPremTokenManager;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

public class SetupSourceJob
      extends AbstractSourceReplicationJob<SourceReplicationState>
      implements Job<SourceReplicationState>, JobListener<SourceReplicationState> {

   private static final Logger log = LoggerFactory.getLogger(SetupSourceJob.class);

   @Autowired protected VcConnector vcConnector;
   @Autowired protected SourceReplicationRepo sourceReplicationRepo;
   @Autowired protected RuntimeConfig runtimeConfig;
   @Autowired protected LwdSettingsRepo lwdSettingsRepo;
   @Autowired protected LwdProxyRouteManager lwdProxyRouteManager;
   @Autowired protected ExceptionConversionService exceptionConverter;
   @Autowired protected JobFactory jobFactory;
   @Autowired protected SourceGroupMonitor sourceGroupMonitor;
   @Autowired protected Environment environment;
   /**
    * This bean is optional. It is only dereferenced in validateCloudPolicy, when the onprem
    * profile is active.
    */
   @Autowired(required = false) protected OnPremTokenManager tokenManager;
   @Autowired protected LwdSettingsProvider lwdSettingsProvider;
   @Autowired protected HostEncryptionService hostEncryptionService;

   /**
    * Supplies the group, vCenter, VM, disks, RPO and flags for the whole setup. Its groupId also
    * keys the repo entries and the job teardown.
    */
   protected final SourceSettings setupSource;
   /**
    * Passed unchanged to validateSourceToken when the onprem profile is active. No other code path
    * reads it.
    */
   protected final Optional<String> token; // required for onprem

   /**
    * Target address to be used with HBR Agent.
    */
   public static final String HBR_AGENT_ADDRESS = "127.0.0.1";
   /**
    * For an encrypted source VM, this port and HBR_AGENT_ADDRESS become the primary filter
    * destination. The real proxy host and port then go into the spec's secondary fields.
    */
   public static final int HBR_AGENT_PORT = 32032;

   public SetupSourceJob(SourceSettings setupSource, Optional<String> token) {
      super(setupSource.groupId);
      this.setupSource = setupSource;
      this.token = token;
   }

   @Override
   public SourceReplicationState execute(JobExecution<SourceReplicationState> jobExecution) {
      // Runs before any VC connection is acquired or any state is saved, so a rejected token
      // leaves nothing behind.
      validateCloudPolicy();
      jobExecution.onProgress(0);

      // The connection is closed when execute returns. finishSetupSource later acquires its own
      // connection from the saved settings.
      try (VcConnection vcConn = vcConnector.acquireLatest(setupSource.vcId)) {

         final ServiceInstance serviceInstance = vcConn.createStub(ServiceInstance.class,
                                                                   ServiceInstance.class.getSimpleName());

         // The HbrManager reference is not a fixed name. It comes from the service instance's
         // internal content.
         final HbrManager hbrManager = vcConn.createStub(HbrManager.class,
                                                         serviceInstance.retrieveInternalContent().getHbrManager());

         final ManagedObjectReference sourceVmMoRef = new MoRef(VirtualMachine.class, setupSource.vmId);

         jobExecution.onProgress(10);
         // A non-null thumbprint marks the VM as running on an encryption-enabled host. Null
         // selects the plain, unencrypted setup everywhere below.
         final String sourceHostThumbprint = hostEncryptionService
               .getEncryptedVmHostSha512NoAlgo(setupSource.vmId, setupSource.vcId);

         final boolean encryptedSourceVm = sourceHostThumbprint != null;

         // The replication record is saved before any change is made on vCenter. Later steps such
         // as setFilterConfigured and update work on this group's entry.
         saveSourceReplication(setupSource, sourceHostThumbprint);

         // Stored under the destination replicator's id, next to the proxy route built from the
         // same settings.
         lwdSettingsRepo.put(setupSource.destinationLwdSettings.replicatorId, setupSource.destinationLwdSettings);

         // Null compression or encryption flags count as false, which avoids unboxing a null
         // Boolean.
         final URI hbrFilterDestUri =
               lwdProxyRouteManager.setupSourceLwdproxy(
                     setupSource.destinationLwdSettings,
                     setupSource.groupId,
                     setupSource.isCompressed() != null && setupSource.isCompressed(),
                     setupSource.isEncrypted() != null && setupSource.isEncrypted(),
                     false, false, sourceHostThumbprint, null);

         jobExecution.onProgress(20);

         // Each source disk is sent to HBR as its device key paired with its replication id.
         final List<ReplicationConfigSpec.DiskSettings> diskSettings = setupSource.disks.stream()
               .map(d -> new ReplicationConfigSpec.DiskSettings(d.key, d.replicationId))
               .collect(Collectors.toList());

         final ReplicationConfigSpec replicationSpec = new ReplicationConfigSpec(
               0L,
               setupSource.groupId,
               encryptedSourceVm ? HBR_AGENT_ADDRESS : hbrFilterDestUri.getHost(),
               encryptedSourceVm ? HBR_AGENT_PORT : hbrFilterDestUri.getPort(),
               setupSource.rpo,
               setupSource.quiescing,
               setupSource.paused,
               false,
               false,
               encryptedSourceVm,
               encryptedSourceVm ? hbrFilterDestUri.getHost() : null,
               encryptedSourceVm ? hbrFilterDestUri.getPort() : null,
               encryptedSourceVm ?
                  hostEncryptionService.encodeThumbprint(lwdSettingsProvider.getLwdproxySha256NoAlgo())
                  : null,
               diskSettings.toArray(new ReplicationConfigSpec.DiskSettings[diskSettings.size()]));

         // This error handler only runs for failures reported by the VC task. A stale-VM fault
         // resumes the job into unconfigureStaleSourceVm. Any other fault is converted and fails
         // the job.
         return enableReplication(sourceVmMoRef, hbrManager, vcConn.getSettings(), replicationSpec,
               jobExecution, error -> {
                  if(isSourceVmStale(error)) {
                     log.info("Source vm '{}' is stale. Proceeding to unconfigure source.", sourceVmMoRef.getValue());
                     jobEngine.resume(jobExecution,
                           j -> unconfigureStaleSourceVm(sourceVmMoRef, hbrManager, vcConn.getSettings(), replicationSpec, jobExecution));
                  } else {
                     jobExecution.onFail(exceptionConverter.convert(error));
                  }
               });
      }
   }

   /**
    * Returns true only for a ReplicationVmConfigFault whose reason equals the name of
    * replicationAlreadyEnabled. Any other exception type or reason returns false.
    */
   protected boolean isSourceVmStale(Exception error) {
      if (!(error instanceof ReplicationVmConfigFault)) {
         return false;
      }

      final String replicationAlreadyEnabled = ReplicationVmConfigFault.ReasonForFault.replicationAlreadyEnabled.name();
      ReplicationVmConfigFault replicationVmConfigFault = (ReplicationVmConfigFault)error;
      return replicationAlreadyEnabled.equals(replicationVmConfigFault.getReason());
   }

   /**
    * Disables the existing replication, waits for that task at progress 50, reports an
    * UnconfiguredStaleSourceVmWarning and enables again with a null error handler. A failure to
    * start the disable is thrown at once. A failure of the disable task fails the job.
    */
   protected SourceReplicationState unconfigureStaleSourceVm(
         ManagedObjectReference sourceVmMoRef,
         HbrManager hbrManager, VlsiSettings vcConnSettings,
         ReplicationConfigSpec replicationSpec, JobExecution<SourceReplicationState> jobExecution) {

      final ManagedObjectReference taskMoRef;
      try {
         taskMoRef = hbrManager.disableReplication(sourceVmMoRef);
         log.debug("Disable filter task {}", taskMoRef);
      } catch (Exception e) {
         // couldn't even start disabling
         log.error("Failed to unconfigure stale source vm: '{}'", sourceVmMoRef.getValue(), e);
         throw new FailedToDisableStaleReplicationException(sourceVmMoRef.getValue());
      }

      waitForVcTaskAndResume(taskMoRef, jobExecution, 50, vcConnSettings,
            r -> {
               jobExecution.onWarning(new UnconfiguredStaleSourceVmWarning(sourceVmMoRef.getValue()), null);
               return enableReplication(sourceVmMoRef, hbrManager, vcConnSettings, replicationSpec, jobExecution, null);
            },
            error -> {
               // failed to disable for some reason...
               log.error("Failed to unconfigure stale source vm: '{}'", sourceVmMoRef.getValue(), error);
               jobExecution.onFail(new FailedToDisableStaleReplicationException(sourceVmMoRef.getValue()));
            });

      // The real result comes from the resumed callback chain, so nothing is returned here.
      return null;
   }


   /**
    * Enables replication, or reconfigures a dormant one, and resumes with
    * {@link #finishSetupSource} once the VC task completes.
    *
    * @param onFail Error handler called with the error as argument.
    */
   protected SourceReplicationState enableReplication(
         ManagedObjectReference sourceVmMoRef,
         HbrManager hbrManager,
         VlsiSettings vcConnSettings,
         ReplicationConfigSpec replicationSpec,
         JobExecution<SourceReplicationState> jobExecution,
         Consumer<Exception> onFail) {

      // reuse the generation of a dormant replication if one exists
      boolean dormantReplicationExists = false;
      // Failing to read an existing config never stops the setup. A ReplicationVmConfigFault is
      // treated as "no dormant replication", other errors are logged, and both fall through to a
      // fresh enable.
      try {
         ReplicationConfigSpec replicationConfig = hbrManager.retrieveReplicationConfig(sourceVmMoRef);
         dormantReplicationExists = HbrUtil.isDormantReplication(replicationConfig);

         if(dormantReplicationExists) {
            // The dormant replication's generation is copied into the new spec before
            // reconfiguring it.
            replicationSpec.setGeneration(replicationConfig.generation);
         }
      } catch (ReplicationVmConfigFault replicationVmConfigFault) {
         log.trace("Dormant replication not found", replicationVmConfigFault);
      } catch (Exception e) {
         log.debug("Unable to retrieve dormant replication", e);
      }

      final ManagedObjectReference taskMoRef;
      try {
         // A dormant replication is reconfigured in place; otherwise a new replication is enabled.
         if(dormantReplicationExists) {
            taskMoRef = hbrManager.reconfigureReplication(sourceVmMoRef, replicationSpec);
         } else {
            taskMoRef = hbrManager.enableReplication(sourceVmMoRef, replicationSpec);
         }
         log.debug("Enable filter task {}", taskMoRef);
      } catch (Exception e) {
         log.debug("Unable to start replicating", e);
         // Failures to start the task are converted and thrown to the caller. They bypass onFail,
         // which only sees errors from the finished VC task.
         throw exceptionConverter.convert(e);
      }

      // resume the job once the VC task completes
      waitForVcTaskAndResume(taskMoRef, jobExecution, 75, vcConnSettings,
            r -> finishSetupSource(jobExecution, vcConnSettings, sourceVmMoRef),
            onFail);

      return null;
   }

   /**
    * Runs after the enable or reconfigure task succeeds. It marks the filter configured, reports
    * progress 80, records monitoring from the power state, and returns the state from polling the
    * VM.
    */
   protected SourceReplicationState finishSetupSource(JobExecution<SourceReplicationState> jobExecution, VlsiSettings vcSettings, ManagedObjectReference sourceVmMoRef) {
      // storing the result of the successful run
      sourceReplicationRepo.setFilterConfigured(setupSource.groupId);
      jobExecution.onProgress(80);

      final SourceReplication sourceReplication;
      // A fresh connection is acquired from the saved settings, because the one opened in execute
      // is already closed.
      try (VcConnection vcConn = vcConnector.acquire(vcSettings)) {
         VirtualMachine sourceVm = vcConn.createStub(VirtualMachine.class, sourceVmMoRef);

         // Monitoring is turned on only when the VM is poweredOn. Powered off or suspended VMs are
         // stored with monitoring off.
         final boolean poweredOn = VirtualMachine.PowerState.poweredOn.equals(sourceVm.getRuntime().getPowerState());
         sourceReplication = sourceReplicationRepo.update(setupSource.groupId, r -> r.withMonitoring(poweredOn));
      }

      // The job's final state is whatever the monitor reports for the updated replication.
      return sourceGroupMonitor.pollVm(sourceReplication);
   }

   protected void validateCloudPolicy() {
      // Outside the onprem profile no token check is made, and tokenManager is not touched.
      if (environment.acceptsProfiles(Profiles.of("onprem"))) {
         tokenManager.validateSourceToken(token, setupSource.vcId, setupSource.vmId);
      }
   }

   /**
    * On any failure, the source job for this group is destroyed, whatever the exception was.
    */
   public void onFail(Exception e) {
      jobFactory.destroySourceJob(setupSource.groupId);
   }

   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("setupSource", "replication", setupSource.groupId);
   }
}
