/*
 * Validates recovery settings for a batch of replications, all placed in a single VC. It looks up
 * the placements, rejects batches that span several VCs and resolves settings names once per VC.
 * It then attaches those names to each replication's settings and validates each replication in
 * turn. The validation errors are gathered into one response, and the job is touched while this
 * work proceeds.
 */
package com.vmware.h4.replicator.replication;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.replicator.api.exceptions.InvalidRecoverySettingsException;
import com.vmware.h4.replicator.api.replication.ValidationError;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.services.DestinationReplicationService;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BulkValidateRecoverySettingsJob implements Job<BulkRecoverySettingsValidationResponse> {

   /**
    * Keyed by replication id; the key set also selects which placements are loaded.
    */
   protected final Map<String, RecoverySettings> replicationToRecoverySettings;

   protected static final Logger log = LoggerFactory.getLogger(BulkValidateRecoverySettingsJob.class);

   @Autowired
   protected DestinationReplicationService destinationReplicationService;

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   public BulkValidateRecoverySettingsJob(Map<String, RecoverySettings> replicationToRecoverySettings) {
      this.replicationToRecoverySettings = replicationToRecoverySettings;
   }

   @Override
   public BulkRecoverySettingsValidationResponse execute(JobExecution<BulkRecoverySettingsValidationResponse> jobExecution) {
      jobExecution.onProgress(0);
      log.info("Validating destination bulk recovery settings {}.", replicationToRecoverySettings);
      List<ValidationError> validationResult = new ArrayList<>();
      Map<String, ReplicationPlacement> placementMap = destinationReplicationRepo.getReplicationPlacements(
            new HashSet<>(replicationToRecoverySettings.keySet()));
      // Counts distinct VC ids; for placements in vc-a, vc-a and vc-b the count is 2 and the batch
      // is rejected.
      long vcCount = placementMap.values().stream().map(pl -> pl.vcId).distinct().count();
      if (vcCount > 1) {
         log.error("Replications {} span more than one VC", replicationToRecoverySettings.keySet());
         // The exception carries the VC id of whichever placement the map iterates first.
         throw new InvalidRecoverySettingsException(placementMap.values().iterator().next().vcId);
      }

      UUID managerId = securityHolder.getManagerId();
      // multiple replications can potentially belong to the same VC,
      // replications might have recovery settings that might refer to the
      // same names of destinationEntitiesFolder/destinationNetworkResourceCluster/storagePolicies, etc.
      // we group recovery settings by vc to make it easier to resolve the
      // references to real objects in vc
      Map<String, List<RecoverySettings>> recoverySettingsByVc = placementMap.entrySet().stream()
            .collect(groupingBy(pl -> pl.getValue().vcId,
                  mapping(pl -> replicationToRecoverySettings.get(pl.getKey()), toList())));
      // resolve recovery settings names once per VC in recoverySettingsByVc
      Map<String, Map<String, String>> nameMapByVc = recoverySettingsByVc.entrySet().stream()
            .collect(toMap(Map.Entry::getKey,
                  e -> destinationReplicationService.getRecoverySettingsNames(managerId, e.getKey(), e.getValue())));
      // Each replication's settings are joined with the name map of the VC its placement belongs
      // to.
      Map<String, RecoverySettings> recoverySettingsWithNames = replicationToRecoverySettings.entrySet().stream()
            .collect(toMap(Map.Entry::getKey, e -> destinationReplicationService.withNames(e.getValue(),
                  nameMapByVc.get(placementMap.get(e.getKey()).vcId))));

      // Touches the job before validation and, through peek, after each replication is validated,
      // so a long batch keeps reporting activity.
      jobExecution.touch();
      // validate recovery settings for every replication separately
      validationResult.addAll(placementMap.entrySet().stream()
            .map(e -> destinationReplicationService.validateRecoverySettings(e.getKey(), e.getValue(),
                  recoverySettingsWithNames.get(e.getKey())))
            .peek(unused -> jobExecution.touch())
            .flatMap(Collection::stream).collect(toList()));
      // An empty error list means every replication in the batch passed validation.
      return new BulkRecoverySettingsValidationResponse(validationResult);
   }

   public WorkflowInfo getWorkflowInfo() {
      // No single entity id is given, because the job covers several replications.
      return new WorkflowInfo("bulkValidateRecoverySettings", "inventory", null);
   }
}
