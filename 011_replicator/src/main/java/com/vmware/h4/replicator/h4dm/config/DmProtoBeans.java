/*
 * Registers one prototype-scoped Spring factory method for each replication job type, and each
 * method only passes its arguments on to the job's constructor. Because the scope is prototype,
 * every request for one of these beans builds a new job from the arguments given at that moment.
 * The container then handles that object as a bean, so any @Autowired fields the job declares are
 * filled in. The parameters are per-request values such as replication IDs, settings and an
 * optional auth header, not beans, so a caller must pass them explicitly when asking the container
 * for a job.
 */
package com.vmware.h4.replicator.h4dm.config;

import com.vmware.h4.replicator.api.h4dm.DestinationDmRecoverySettings;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.ForwardDataSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.h4dm.job.CleanupSyncDestinationJob;
import com.vmware.h4.replicator.h4dm.job.CleanupSyncSourceJob;
import com.vmware.h4.replicator.h4dm.job.DestinationDmPlannedMigrationJob;
import com.vmware.h4.replicator.h4dm.job.DestroyDestinationDmReplicationJob;
import com.vmware.h4.replicator.h4dm.job.DestroySourceDmReplicationJob;
import com.vmware.h4.replicator.h4dm.job.ForwardDataJob;
import com.vmware.h4.replicator.h4dm.job.PrepareSyncDestinationJob;
import com.vmware.h4.replicator.h4dm.job.PrepareSyncSourceJob;
import com.vmware.h4.replicator.h4dm.job.SetupDestinationDmReplicationJob;
import com.vmware.h4.replicator.h4dm.job.SetupSourceDmReplicationJob;

import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class DmProtoBeans {
   /**
    * Prototype scope is what makes each call produce a new job. Under the default singleton scope
    * the first set of arguments would be cached and the same job reused for every later request.
    */
   @Bean @Scope("prototype")
   public SetupSourceDmReplicationJob setupSourceDmReplicationJob(SourceDmReplicationSettings settings, Optional<String> onPremAuth) {
      // onPremAuth is forwarded untouched. When the call comes through the source controller, an
      // empty Optional means the request carried no On-Prem-Auth header.
      return new SetupSourceDmReplicationJob(settings, onPremAuth);
   }

   @Bean @Scope("prototype")
   public SetupDestinationDmReplicationJob setupDestinationDmReplicationJob(DestinationDmReplicationSettings settings, Optional<String> onPremAuth) {
      return new SetupDestinationDmReplicationJob(settings, onPremAuth);
   }

   @Bean @Scope("prototype")
   public DestroySourceDmReplicationJob destroySourceDmReplicationJob(String replicationId) {
      return new DestroySourceDmReplicationJob(replicationId);
   }

   @Bean @Scope("prototype")
   public DestroyDestinationDmReplicationJob destroyDestinationDmReplicationJob(String replicationId) {
      return new DestroyDestinationDmReplicationJob(replicationId);
   }

   @Bean @Scope("prototype")
   public PrepareSyncSourceJob prepareSyncSourceJob(String destinationDmReplicationId, PrepareSyncSourceSettings settings) {
      return new PrepareSyncSourceJob(destinationDmReplicationId, settings);
   }

   @Bean @Scope("prototype")
   public PrepareSyncDestinationJob prepareSyncDestinationJob(String sourceDmReplicationId, PrepareSyncDestinationSettings settings) {
      return new PrepareSyncDestinationJob(sourceDmReplicationId, settings);
   }

   @Bean @Scope("prototype")
   public ForwardDataJob forwardDataJob(String replicationId, ForwardDataSettings settings) {
      return new ForwardDataJob(replicationId, settings);
   }

   @Bean @Scope("prototype")
   public DestinationDmPlannedMigrationJob destinationDmPlannedMigrationJob(String replicationId, DestinationDmRecoverySettings settings) {
      return new DestinationDmPlannedMigrationJob(replicationId, settings);
   }

   @Bean @Scope("prototype")
   public CleanupSyncSourceJob cleanupSyncSourceJob(String replicationId) {
      return new CleanupSyncSourceJob(replicationId);
   }

   @Bean @Scope("prototype")
   public CleanupSyncDestinationJob cleanupSyncDestinationJob(String replicationId, boolean deleteIncompleteData) {
      return new CleanupSyncDestinationJob(replicationId, deleteIncompleteData);
   }
}
