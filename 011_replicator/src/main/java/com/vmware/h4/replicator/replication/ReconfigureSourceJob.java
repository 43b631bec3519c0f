/*
 * Changes an existing outgoing replication: its destination replicator, RPO, data-connection
 * compression and encryption, and guest quiescing. execute first settles the destination LWD
 * settings and the source host's thumbprint and rebuilds the local lwdproxy route. Only when a
 * setting held by vCenter has changed does it rewrite the VM's replication config through
 * HbrManager. The resulting vCenter task goes to waitForVcTaskAndResume, whose callback
 * updateSourceReplicationRepo writes the new values into the replication record, marks its filter
 * configured and polls the VM. When no vCenter change is needed, the state is polled straight away
 * for the record loaded at the start.
 */
package com.vmware.h4.replicator.replication;

import static com.vmware.h4.common.util.ObjectUtil.firstNonNull;
import static com.vmware.h4.common.util.ObjectUtil.isPositiveOrZero;

import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.monitoring.source.SourceGroupMonitor;
import com.vmware.h4.replicator.replication.util.HostEncryptionService;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReconfigureSourceJob extends SuspendableJob<SourceReplicationState> {
    private static final Logger log = LoggerFactory.getLogger(ReconfigureSourceJob.class);

    protected final String replicationId;
    protected final ReconfigureSourceReplicatorSettings settings;

    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;
    @Autowired
    protected SourceGroupMonitor sourceGroupMonitor;
    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected LwdProxyRouteManager lwdProxyRouteManager;
    @Autowired
    protected LwdSettingsRepo lwdSettingsRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected ExceptionConversionService exceptionConverter;
    @Autowired
    protected LwdSettingsProvider lwdSettingsProvider;
    @Autowired
    protected HostEncryptionService hostEncryptionService;

    public ReconfigureSourceJob(String replicationId, ReconfigureSourceReplicatorSettings settings) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public SourceReplicationState execute(JobExecution<SourceReplicationState> jobExecution) {
        jobExecution.onProgress(0);
        SourceReplication replication = sourceReplicationRepo.findById(replicationId);

        ManagedObjectReference reconfigTaskRef = null;
        VlsiSettings vcSettings = null;

        try {
            // Peer settings from the request win; otherwise the settings stored for the current
            // destination are reused. Example: current destination A, request peer B, so B's
            // settings are used and, since B differs from A, saved under B; with no peer settings
            // the ids match and nothing is saved.
            LwdSettings destLwdSettings = settings.peerLwdSettings != null ? settings.peerLwdSettings :
                    lwdSettingsRepo.get(replication.destinationReplicatorId);
            if (!destLwdSettings.replicatorId.equals(replication.destinationReplicatorId)) {
                lwdSettingsRepo.put(destLwdSettings.replicatorId, destLwdSettings);
            }
            jobExecution.onProgress(10);

            // A non-null thumbprint marks the source VM as encrypted, which switches on the
            // loopback forwarding set up further down.
            String sourceEsxSha512 = hostEncryptionService.getEncryptedVmHostSha512NoAlgo(replication.vmId, replication.vcId);
            boolean encryptedSourceVm = sourceEsxSha512 != null;
            jobExecution.onProgress(20);

            // Values missing from the request fall back to the record's current ones, here and for
            // quiescing below.
            LwdConnectionType dataConnectionType = firstNonNull(settings.dataConnectionType, replication.dataConnectionType);
            // The repo returns the previous thumbprint, so the proxy setup receives old and new
            // host thumbprints next to the old and new compression and encryption flags.
            String oldSourceEsxSha512 = sourceReplicationRepo.setSourceHostThumbprint(replicationId, sourceEsxSha512);
            // The returned URI is the address the host's replication filter must send to.
            URI hbrFilterDestUri = lwdProxyRouteManager.setupSourceLwdproxy(destLwdSettings, replicationId,
                    dataConnectionType.isCompressed(), dataConnectionType.isEncrypted(),
                    replication.dataConnectionType.isCompressed(), replication.dataConnectionType.isEncrypted(),
                    sourceEsxSha512, oldSourceEsxSha512);

            jobExecution.onProgress(30);

            // When the request carries none of RPO, connection type, quiescing or a new peer, no
            // vCenter call is made and reconfigTaskRef stays null.
            if (isPositiveOrZero(settings.rpo) || settings.dataConnectionType != null || settings.quiesced != null
                    || settings.peerLwdSettings != null) {
                try(VcConnection conn = vcConnector.acquireLatest(replication.vcId)) {
                    ServiceInstance serviceInstance = conn.createStub(ServiceInstance.class, "ServiceInstance");
                    HbrManager hbrManager = conn.createStub(HbrManager.class, serviceInstance.retrieveInternalContent().getHbrManager());

                    ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, replication.vmId);
                    ReplicationConfigSpec spec = hbrManager.retrieveReplicationConfig(vmRef);
                    // Example: rpo 0 passes isPositiveOrZero and sets 0; a value that fails it,
                    // such as -1, keeps the RPO vCenter already has.
                    spec.setRpo(isPositiveOrZero(settings.rpo) ? settings.rpo.intValue() : spec.rpo);
                    // Destination host and port are reset from the proxy URI on every reconfigure,
                    // even when only the RPO changed.
                    spec.setDestination(hbrFilterDestUri.getHost());
                    spec.setPort(hbrFilterDestUri.getPort());
                    spec.setQuiesceGuestEnabled(firstNonNull(settings.quiesced, replication.quiesced));

                    // Encrypted VMs send to a local endpoint, which forwards to the real destination
                    if (encryptedSourceVm) {
                        // Loopback endpoint at HBR_AGENT_PORT; the real proxy address moves into
                        // the encryption destination fields, and the lwdproxy's own SHA-256
                        // thumbprint is supplied as the remote certificate.
                        spec.setDestination("127.0.0.1");
                        spec.setPort(SetupSourceJob.HBR_AGENT_PORT);
                        spec.setNetEncryptionEnabled(true);
                        spec.setEncryptionDestination(hbrFilterDestUri.getHost());
                        spec.setEncryptionPort(hbrFilterDestUri.getPort());
                        spec.setRemoteCertificateThumbprint(
                                hostEncryptionService.encodeThumbprint(lwdSettingsProvider.getLwdproxySha256NoAlgo()));
                    }


                    // Only the task reference is kept; vcSettings is captured so the wait below
                    // can run after this connection has been closed.
                    reconfigTaskRef = hbrManager.reconfigureReplication(vmRef, spec);
                    vcSettings = conn.getSettings();
                    log.debug("HBR Manager - Reconfigure replication task {}", reconfigTaskRef);
                }
            }
        } catch (Exception e) {
            // Failures in the setup steps above are converted here; the task wait below lies
            // outside this try.
            log.error("Reconfigure source failed", e);
            throw exceptionConverter.convert(e);
        }

        // Both are assigned together, so either nothing was sent to vCenter or the task is waited
        // on and the record is updated in the callback.
        if (reconfigTaskRef != null && vcSettings != null) {
            waitForVcTaskAndResume(reconfigTaskRef, jobExecution, 80, vcSettings,
                    res -> updateSourceReplicationRepo(jobExecution));
        }

        // Result is the VM state polled through sourceGroupMonitor for the replication loaded at
        // the start of execute.
        return sourceGroupMonitor.pollVm(replication);
    }

    /**
     * Callback for the finished reconfigure task: persists the request's changes and returns
     * freshly polled state.
     */
    protected SourceReplicationState updateSourceReplicationRepo(JobExecution<SourceReplicationState> jobExecution) {
        jobExecution.onProgress(90);

        // Only destination replicator, connection type and quiescing come from the request; every
        // other field is copied from the stored record r.
        SourceReplication replication = sourceReplicationRepo.update(replicationId, r ->
                new SourceReplication(r.id, r.vcId, r.vmId, r.managerId, r.owner,
                        settings.peerLwdSettings != null ? settings.peerLwdSettings.replicatorId : r.destinationReplicatorId,
                        r.needsMonitoring, firstNonNull(settings.dataConnectionType, r.dataConnectionType),
                        firstNonNull(settings.quiesced, r.quiesced), r.isRecovered));
        sourceReplicationRepo.setFilterConfigured(replicationId);

        // Polls using the updated record returned by update.
        return sourceGroupMonitor.pollVm(replication);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reconfigureSource", "replication", replicationId);
    }

}
