/*
 * Reconfigures an existing destination replication. It records the new shadow VM id and applies
 * any requested RPO or retention policy to the HBR replication group in one update. It then
 * reconfigures archiving, works out which source replicator's LWD settings and data connection
 * type now apply, stores them, and rebuilds the destination LWD proxy route. Progress is reported
 * at 0, 30 and 70, and an HBR InvalidArgument is turned into BadUserInput. The result is the
 * destination state polled after all changes are stored.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureDestinationReplicatorSettings;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.lwdproxy.LwdproxyConnector;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.services.ArchiveService;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.RetentionPolicy;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vlsi.client.VlsiConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReconfigureDestinationJob implements Job<DestinationReplicationState> {

  protected final String replicationId;

  protected final ReconfigureDestinationReplicatorSettings settings;

  protected static final Logger log = LoggerFactory.getLogger(ReconfigureDestinationJob.class);

  @Autowired
  protected DestinationReplicationRepo repo;
  @Autowired
  protected DestinationGroupMonitor destinationGroupMonitor;
  @Autowired
  protected HbrConnector hbrConnector;
  @Autowired
  protected LwdproxyConnector lwdproxyConnector;
  @Autowired
  protected LwdSettingsRepo lwdSettingsRepo;
  @Autowired
  protected LwdProxyRouteManager lwdProxyRouteManager;
  @Autowired
  protected HbrUtil hbrUtil;
  @Autowired
  protected ArchiveService archiveService;

  public ReconfigureDestinationJob(String replicationId, ReconfigureDestinationReplicatorSettings settings) {
    this.replicationId = replicationId;
    this.settings = settings;
  }

  @Override
  public DestinationReplicationState execute(JobExecution<DestinationReplicationState> jobExecution) {
    jobExecution.onProgress(0);

    log.info("Reconfiguring destination replication {} with settings {}.", replicationId, settings);

    // The record is read before the repo update further down, so replication.dataConnectionType
    // still holds the old type. The proxy setup relies on this to receive the previous compress
    // and encrypt flags.
    final DestinationReplication replication = repo.findById(replicationId);
    // The shadow VM id is written before the HBR connection is opened, so it stays stored even if
    // a later step throws.
    repo.updateShadowVmId(replicationId, settings.shadowVmId);

    try (final VlsiConnection hbrConn = hbrConnector.acquire()) {
      final ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
      final ReplicationConfig repConfig = group.getRepConfig();
      boolean doUpdateRepConfig = false;

      // The RPO is applied only when it passes ObjectUtil.isPositiveOrZero and differs from the
      // group's current value. Requesting the current RPO alone therefore causes no HBR update.
      if (ObjectUtil.isPositiveOrZero(settings.rpo) && settings.rpo.intValue() != repConfig.rpo) {
        repConfig.setRpo(settings.rpo);
        doUpdateRepConfig = true;
      }

      // Unlike the RPO, a supplied retention policy always replaces the current one. Each rule
      // becomes a Tier of (distance, numberOfInstances), kept in the rules' order.
      if (settings.retentionPolicy != null) {
        repConfig.setPolicy(new RetentionPolicy(settings.retentionPolicy.rules.stream()
                .map((rule) -> new RetentionPolicy.Tier(rule.distance, rule.numberOfInstances))
                .toArray(RetentionPolicy.Tier[]::new))
        );
        doUpdateRepConfig = true;
      }

      // Both edits go to HBR in a single updateRepConfig call, and only when at least one of them
      // changed the config.
      if (doUpdateRepConfig) {
        group.updateRepConfig(repConfig);
      }

      archiveService.reconfigureArchive(jobExecution, settings.archiveSettings, replicationId);
      jobExecution.onProgress(30);

      // Peer LWD settings in the request take precedence over the stored settings for the recorded
      // source. If they name a different replicator, they are also stored under that replicator's
      // id.
      final LwdSettings sourceLwdSettings = settings.peerLwdSettings != null ? settings.peerLwdSettings : lwdSettingsRepo.get(replication.sourceReplicatorId);
      if(!sourceLwdSettings.replicatorId.equals(replication.sourceReplicatorId)) {
        lwdSettingsRepo.put(sourceLwdSettings.replicatorId, sourceLwdSettings);
      }
      // This is the effective connection type: the requested one when non-null, otherwise the
      // replication's current type.
      final LwdConnectionType dataConnectionType = ObjectUtil.firstNonNull(
              settings.dataConnectionType,
              replication.dataConnectionType
      );
      // The new type is recomputed from the record passed to the updater, not from the earlier
      // read. The rebuilt record keeps id, manager and owner and switches the source replicator to
      // sourceLwdSettings.replicatorId.
      repo.update(replicationId, r -> {
        LwdConnectionType lwdt = ObjectUtil.firstNonNull(
                settings.dataConnectionType,
                r.dataConnectionType
        );
        return new DestinationReplication(
                r.id,
                r.managerId,
                r.owner,
                sourceLwdSettings.replicatorId,
                lwdt
        );
      });

      // Both the new and the previous compress/encrypt flags are passed in, so the route is
      // rebuilt with knowledge of what changed.
      lwdProxyRouteManager.setupDestinationLwdproxy(
              sourceLwdSettings,
              replicationId,
              dataConnectionType.isCompressed(),
              dataConnectionType.isEncrypted(),
              replication.dataConnectionType.isCompressed(),
              replication.dataConnectionType.isEncrypted()
      );
      jobExecution.onProgress(70);

    } catch (InvalidArgument e) {
      // Only the invalid property name is carried over to the user-facing error.
      throw new BadUserInput(e.getInvalidProperty(), null);
    }

    // This is read after the repo update, so the polled state reflects the new source replicator
    // and connection type.
    final DestinationReplicationInfo replicationInfo = repo.getDestinationReplicationInfo(replicationId);
    return destinationGroupMonitor.pollDestinationState(replicationInfo);
  }

  public WorkflowInfo getWorkflowInfo() {
    return new WorkflowInfo("reconfigureDestination", "replication", replicationId);
  }
}
