/*
 * Base for source-side replication jobs keyed by one replication id, with Spring field-injected
 * helpers that are usable only after injection. Removal looks up the stored replication and resets
 * every bulk VM monitor's cache for its VM and vCenter. It then deletes the record and, when the
 * record's data connection is encrypted, cleans the proxy route using the removed record's host
 * thumbprint. Saving builds a new record from the settings and the current manager id and
 * principal.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.monitoring.source.BulkVmMonitorBase;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSourceReplicationJob<JOB>
      extends SuspendableJob<JOB>
      implements Job<JOB> {
   private final static Logger log = LoggerFactory.getLogger(AbstractSourceReplicationJob.class);
   protected final String replicationId;

   public AbstractSourceReplicationJob(String replicationId) {
      this.replicationId = replicationId;
   }

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;
   @Autowired
   protected List<BulkVmMonitorBase<?>> bulkVmMonitors;
   @Autowired
   protected LwdProxyRouteManager lwdProxyRouteManager;
   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   /**
    * Returns Void null so it can serve directly as a job result. A missing replication is only
    * logged: removal from the repo still runs, and proxy cleanup is skipped because replication
    * stays null.
    */
   protected Void removeSourceReplication() {
      SourceReplication replication = null;
      try {
         replication = sourceReplicationRepo.findById(replicationId);
         // The lambda needs an effectively final copy, because replication itself is reassigned.
         SourceReplication finalReplication = replication;
         bulkVmMonitors.forEach(m -> m.resetVmCache(finalReplication.vmId, finalReplication.vcId));
      } catch (ReplicationNotFoundException e) {
         log.warn("Could not find replication {}", replicationId, e);
      }
      // The thumbprint is read from the record that remove returns, since the record is gone from
      // the repo afterwards.
      Optional<String> sourceHostThumbprint = sourceReplicationRepo.remove(replicationId)
         .map(r -> r.getSourceHostThumbprint());

      // The encryption check uses the record fetched before removal, and "*" is passed when the
      // removed record yields no thumbprint.
      if (replication != null && replication.dataConnectionType.isEncrypted()) {
         // Clean lwdproxy if the replication used one
         lwdProxyRouteManager.cleanupSourceLwdproxy(sourceHostThumbprint.orElse("*"), replicationId);
      }
      return null;
   }

   /**
    * The manager id is taken from the security holder for both the record and the add call. Disk
    * uuids are collected in the order of settings.disks.
    */
   protected void saveSourceReplication(SourceSettings settings, String sourceHostThumbprint) {
      sourceReplicationRepo.add(new SourceReplication(
         settings.groupId,
         settings.vcId,
         settings.vmId,
         securityHolder.getManagerId(),
         securityHolder.getPrincipal(),
         settings.destinationLwdSettings.replicatorId,
         false,
         settings.dataConnectionType,
         settings.quiescing,
         false
      ), securityHolder.getManagerId(), settings.disks.stream().map(disk -> disk.uuid).collect(Collectors.toList()), sourceHostThumbprint);
   }
}
