/*
 * Sets up the destination side of a data-mover replication. Under the onprem profile it first
 * validates the caller's token, then resolves where replicas go, persists the replication and
 * makes sure the datastore folder exists. Progress is reported at 10, 25 and 85. The replication
 * is persisted before the folder is created, so a folder failure happens after the record already
 * exists.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.h4dm.DataMoverService;
import com.vmware.h4.replicator.h4dm.DestinationDmReplicationRepo;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.repo.PlacementRepo;
import com.vmware.h4.replicator.services.onprem.OnPremTokenManager;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

@Slf4j
public class SetupDestinationDmReplicationJob extends SuspendableJob<DestinationDmReplicationInfo> {

   @Autowired
   protected Environment environment;
   /**
    * This bean is optional and is dereferenced only when the onprem profile is active.
    */
   @Autowired(required = false)
   protected OnPremTokenManager tokenManager;
   @Autowired
   protected DestinationDmReplicationRepo repo;
   @Autowired
   protected DataMoverService dataMoverService;
   @Autowired
   protected StorageHelper storageHelper;
   @Autowired
   protected ReplicatorSecurityHolder securityHolder;
   @Autowired
   protected PlacementRepo placementRepo;

   protected final String replicationId;
   protected final DestinationDmReplicationSettings settings;
   /**
    * An empty token is still passed to validateDestinationToken under onprem, which decides how to
    * treat it.
    */
   protected final Optional<String> token;

   public SetupDestinationDmReplicationJob(DestinationDmReplicationSettings settings, Optional<String> token) {
      this.replicationId = settings.replicationId;
      this.settings = settings;
      this.token = token;
   }

   @Override
   public DestinationDmReplicationInfo execute(JobExecution<DestinationDmReplicationInfo> jobExecution) {
      log.debug("Configuring destination replication with settings {}", settings);

      validateCloudPolicy();

      jobExecution.onProgress(10);

      ReplicationPlacement replicationPlacement = resolveReplicationPlacement();
      // The placement is resolved first because it is stored together with the settings and the
      // manager id.
      DestinationDmReplicationInfo replicationInfo  = persistReplication(replicationPlacement);
      log.debug("Persisted replication {}", replicationInfo.id);

      jobExecution.onProgress(25);

      // The folder is created on the placement's datastore in its vCenter, using the placement's
      // storage profile.
      PathInfo pathInfo = storageHelper.ensureDatastoreDirectories(
            replicationPlacement.vcId,
            replicationPlacement.datastoreId,
            replicationPlacement.datastoreFolder,
            replicationPlacement.storageProfileId);
      log.debug("Successfully created folder {} on datastore {}", pathInfo.path, replicationPlacement.datastoreId);

      jobExecution.onProgress(85);

      return replicationInfo;
   }

   protected void validateCloudPolicy() {
      if(environment.acceptsProfiles(Profiles.of("onprem"))) {
         tokenManager.validateDestinationToken(token);
      }
   }

   /**
    * An explicit placement in the settings is used as it is. Otherwise the manager's default
    * placement is used with its datastore folder set to the replication id; for example,
    * replication "r1" gets folder "r1".
    */
   protected ReplicationPlacement resolveReplicationPlacement() {
      if (settings.placement != null) {
         return settings.placement;
      }

      return placementRepo.getReplicationPlacement(securityHolder.getManagerId())
            .toReplicationPlacement()
            .withDatastoreFolder(replicationId);
   }

   protected DestinationDmReplicationInfo persistReplication(ReplicationPlacement replicationPlacement) {
      return repo.add(settings, replicationPlacement, securityHolder.getManagerId());
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(
            "setupDestination",
            "dmReplication",
            replicationId);
   }

}
