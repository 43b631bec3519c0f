/*
 * Turns the manager's state into telemetry records (tasks, replications, replicated disks,
 * appliance hardware, recovery plans and replicators) and passes each one to sendTelemetryData,
 * inherited from BaseTelemetryService. When the context is refreshed, init registers four
 * repeating jobs on the shared "eventScheduler" executor. Three of them call this class's
 * collect-and-send methods; the topology job goes through jobFactory. Each collect-and-send method
 * checks telemetrySettings.isTelemetryEnabled() first and logs any exception rather than
 * rethrowing it. Callers push task telemetry one task at a time, while collectReplicatorsTelemetry
 * returns its records without sending them.
 */
package com.vmware.h4.manager.telemetry;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.telemetry.BaseTelemetryService;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.common.telemetry.model.ReplicatorServiceData;
import com.vmware.h4.common.telemetry.model.TaskData;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.ManagerRecoveryPlanRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicationService;
import com.vmware.h4.manager.telemetry.model.ApplianceHardwareData;
import com.vmware.h4.manager.telemetry.model.ReplicatedDiskData;
import com.vmware.h4.manager.telemetry.model.ReplicationData;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class TelemetryService extends BaseTelemetryService {

   private static final Logger log = LoggerFactory.getLogger(TelemetryService.class);

   /**
    * Start delay, in minutes, for the topology and appliance hardware jobs; the replication and
    * recovery plan jobs start with no delay.
    */
   private static final long INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS = 1;

   @Autowired
   protected TelemetrySettings telemetrySettings;

   @Autowired
   protected TelemetryDataProvider dataProvider;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected ReplicationRepo replicationRepo;

   @Autowired
   protected ReplicationService replicationService;

   @Autowired
   protected DestinationStateRepo destinationStateRepo;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected PeerRepo peerRepo;

   @Autowired
   protected ManagerRecoveryPlanRepo recoveryPlanRepo;

   @Autowired
   protected ReplicatorRepo replicatorRepo;

   @Autowired
   @Qualifier("eventScheduler")
   protected ScheduledExecutorService scheduler;

   /**
    * Days between runs, default 5. Both the replication job and the recovery plan job use this
    * value.
    */
   @Value("${telemetry.send.interval.replication:5}")
   protected int replicationSendIntervalInDays;

   /**
    * Days between topology runs, default 5. init converts it to minutes because that schedule uses
    * TimeUnit.MINUTES (5 days becomes 7200 minutes).
    */
   @Value("${telemetry.send.interval.topology:5}")
   protected int topologySendIntervalInDays;

   /**
    * Minutes between appliance hardware runs, default 30.
    */
   @Value("${telemetry.send.interval.appliancehw:30}")
   protected int applianceHwSendIntervalInMinutes;

   /**
    * sendTaskTelemetry skips workflow types in this set, in addition to private workflows.
    */
   private static final Set<String> ignoredTasks = new HashSet<>(Arrays.asList(
         "health",
         "getAvailableUpdates"));

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // With fixed delay, each interval is counted from the end of the previous run. An exception
      // escaping a run would stop later runs, so the collect methods catch and log their own
      // failures.
      scheduler.scheduleWithFixedDelay(this::collectAndSendReplicationTelemetry, 0,
            replicationSendIntervalInDays, TimeUnit.DAYS);

      // The one-minute start delay and the day-based interval are both expressed in minutes, since
      // a single TimeUnit applies to both.
      scheduler.scheduleWithFixedDelay(() -> jobFactory._collectAndSendTopologyTelemetryJob(),
            INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS, TimeUnit.DAYS.toMinutes(topologySendIntervalInDays), TimeUnit.MINUTES);

      // By default the first run comes after 1 minute, then one every 30 minutes.
      scheduler.scheduleWithFixedDelay(this::collectAndSendApplianceHardwareTelemetry,
            INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS, applianceHwSendIntervalInMinutes, TimeUnit.MINUTES);

      // Shares the replication interval and also runs right after startup.
      scheduler.scheduleWithFixedDelay(this::collectAndSendRecoveryPlanTelemetry,
            0, replicationSendIntervalInDays, TimeUnit.DAYS);
   }

   public TelemetrySettings getTelemetrySettings() {
      return telemetrySettings;
   }

   /**
    * Sends Task telemetry
    * @param task task
    */
   public void sendTaskTelemetry(Task task) {
      // With telemetry disabled, nothing is built or queued.
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            // Private workflows and the types in ignoredTasks produce no record.
            if (!task.workflowInfo.isPrivate
                  && !ignoredTasks.contains(task.workflowInfo.type)) {

               // The model is built on the caller's thread, so a failure here is caught below;
               // only the send is handed to the scheduler, so the caller does not wait for it.
               TaskData taskData = dataProvider.buildTaskModel(task);
               scheduler.execute(() -> sendTelemetryData(taskData));
               log.trace("Task telemetry data is buffered: {}", taskData.toString());
            }
         } catch (Exception e) {
            // Errors while building or submitting are logged and never reach the caller.
            log.error("Unable to send task telemetry: " + task.toString(), e);
         }
      }
   }

   /**
    * Sends Replication and ReplicatedDisk telemetry
    */
   protected void collectAndSendReplicationTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         // try-with-resources keeps the SystemSession open for the whole collection and closes it
         // on success or failure.
         try (SystemSession ignored = new SystemSession()) {
            // Replications are sent before disks. An exception here also skips the disk part of
            // this run.
            List<ReplicationData> replicationTelemetry = collectReplicationTelemetry();
            replicationTelemetry.forEach(rd -> sendTelemetryData(rd));
            log.info("Replication telemetry data buffered");

            List<ReplicatedDiskData> diskTelemetry = collectReplicatedDiskTelemetry();
            diskTelemetry.forEach(rd -> sendTelemetryData(rd));
            log.info("Replication disk telemetry data buffered");
         } catch (Exception e) {
            log.error("Unable to send replication telemetry data", e);
         }
      }
   }

   /**
    * Loads every replication with its state and fetches virtual hardware for all of them in one
    * bulk call. It then builds one model per replication from its instances, the on-prem site set,
    * its placement and its hardware entry.
    */
   protected List<ReplicationData> collectReplicationTelemetry() {
      List<ReplicationInfo> allReplications = replicationRepo.allReplicationsWithStates();

      // The bulk result is keyed by replication id. get returns null for any replication missing
      // from the result, and that null is passed to the model builder.
      Map<String, VirtualHardware> virtualHardwareMap = replicationService.bulkVirtualHardware(
            allReplications.stream().map(r -> r.id).collect(Collectors.toSet()),
            null, true, Collections.emptySet());

      return allReplications
            .stream()
            .map(r -> dataProvider.buildReplicationModel(r,
                  getReplicationInstances(r.id),
                  peerRepo.all().stream().filter(p -> !p.isProviderDeployment).map(p -> p.site).collect(Collectors.toSet()),
                  getReplicationPlacement(r.id),
                  virtualHardwareMap.get(r.id)))
            .collect(Collectors.toList());
   }

   /**
    * Returns null instead of throwing, so one failing replication still gets a model (without
    * instances) and the rest of the batch continues.
    */
   protected List<ReplicationInstanceDetails> getReplicationInstances(String replicationId) {
      try {
         return replicationService
               .getReplicationInstances(new ReplicationInstanceQuery(replicationId))
               .items;
      } catch (Exception e) {
         log.error("Unable to collect replication instances for replication {}", replicationId);
         return null;
      }
   }

   /**
    * Same pattern: a failed placement lookup yields null and a log line rather than aborting the
    * batch.
    */
   protected ReplicationPlacement getReplicationPlacement(String replicationId) {
      try {
         return replicationService.getReplicationPlacement(replicationId);
      } catch (Exception e) {
         log.error("Unable to collect replication placement for replication {}", replicationId);
         return null;
      }
   }

   /**
    * The values of destinationStateRepo.all() are Optionals; empty ones are dropped and each
    * present state gives one record per replicated disk, tagged with the state's id. Two states
    * with 3 and 0 disks plus one empty Optional give 3 records.
    */
   protected List<ReplicatedDiskData> collectReplicatedDiskTelemetry() {
      return destinationStateRepo
            .all()
            .values()
            .stream()
            .flatMap(Optional::stream)
            .flatMap(s -> s.replicatedDisks.stream().map(d -> dataProvider.buildReplicatedDiskModel(d, s.id)))
            .collect(Collectors.toList());
   }

   /**
    * Sends ApplianceHardwareTelemetry
    */
   protected void collectAndSendApplianceHardwareTelemetry() {
      // One hardware snapshot per run.
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            ApplianceHardwareData applianceHardwareData = dataProvider.buildApplianceHardwareModel();
            sendTelemetryData(applianceHardwareData);
            log.info("Appliance hardware data is buffered: {}", applianceHardwareData);
         } catch (Exception e) {
            log.error("Unable to send appliance hardware data", e);
         }
      }
   }

   protected void collectAndSendRecoveryPlanTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            // Plans are keyed by id so that steps can be linked to their plan. Collectors.toMap
            // throws on a duplicate id; the catch below logs it and this run sends nothing.
            Map<UUID, RecoveryPlanInfo> plans = recoveryPlanRepo
                  .all()
                  .stream()
                  .collect(Collectors.toMap(p -> p.id, Function.identity()));

            plans.values()
                  .stream()
                  .map(p -> dataProvider.buildRecoveryPlanModel(p))
                  .forEach(this::sendTelemetryData);

            // Steps are loaded separately after the plans are sent. A step whose recoveryPlanId is
            // not in the map gets a null plan passed to buildRecoveryStepModel.
            List<RecoveryStepInfo> steps = recoveryPlanRepo.allSteps();
            steps.stream()
                  .map(s -> dataProvider.buildRecoveryStepModel(plans.get(s.recoveryPlanId), s))
                  .forEach(this::sendTelemetryData);

            log.info("Recovery plan telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send Recovery plan telemetry", e);
         }
      }
   }

   /**
    * Builds one ReplicatorServiceData per replicator: offline ones first with the online flag
    * false, then online ones with true. isOnprem is true when the replicator's site matches a
    * non-provider peer site. With 2 offline and 3 online replicators, the list has 5 entries, the
    * first 2 marked offline. It neither checks the telemetry setting nor sends anything.
    */
   public List<TelemetryData> collectReplicatorsTelemetry() {
      List<TelemetryData> collectedTelemetry = new ArrayList<>();
      List<ReplicatorInfo> offlineReplicators = replicatorRepo.findOfflineReplicators();
      List<ReplicatorInfo> onlineReplicators = replicatorRepo.findOnlineReplicators();
      Set<String> onprems = peerRepo
            .all()
            .stream()
            .filter(s -> !s.isProviderDeployment)
            .map(s -> s.site)
            .collect(Collectors.toSet());

      for (ReplicatorInfo offlineReplicator : offlineReplicators) {
         boolean isOnprem = onprems.contains(offlineReplicator.site);
         ReplicatorServiceData replicatorServiceData = dataProvider.buildReplicatorServiceModel(
               offlineReplicator, runtimeConfig.instanceUuid(), false, isOnprem);
         collectedTelemetry.add(replicatorServiceData);
      }

      for (ReplicatorInfo onlineReplicator : onlineReplicators) {
         boolean isOnprem = onprems.contains(onlineReplicator.site);
         ReplicatorServiceData replicatorServiceData = dataProvider.buildReplicatorServiceModel(
               onlineReplicator, runtimeConfig.instanceUuid(), true, isOnprem);
         collectedTelemetry.add(replicatorServiceData);
      }

      return collectedTelemetry;
   }
}
