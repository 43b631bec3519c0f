/*
 * Gathers telemetry about vApp and VM replications, replicated disks, the manager and its
 * replicators, replication policies, SLA profiles, job tasks, recovery plans and cold migrations.
 * Each item becomes a TelemetryData record through TelemetryDataProvider, and every record goes to
 * sendTelemetryData from BaseTelemetryService. init runs once the Spring context is refreshed and
 * registers the periodic jobs on the shared event scheduler: some call collectors here directly,
 * while topology, raw data and L2 VPN go through JobFactory. Each collectAndSend method rechecks
 * the telemetry enabled flag on every run and catches its own exceptions, because a scheduled task
 * that lets an exception escape is not run again. Repository and service reads run inside a
 * SystemSession opened for the duration of each collection.
 */
package com.vmware.h4.cloud.telemetry;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.spaf.VappReplicationQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.projection.RecoveryStepVappVmReplications;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.replication.VappReplicationService;
import com.vmware.h4.cloud.replication.VmReplicationService;
import com.vmware.h4.cloud.repo.CloudRecoveryPlanRepo;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.ColdMigrationTemplateRepo;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.service.DiagnosticsService;
import com.vmware.h4.cloud.service.H4dmConnector;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.PolicyService;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.cloud.telemetry.dataprovider.TelemetryDataProvider;
import com.vmware.h4.cloud.telemetry.model.ManagerData;
import com.vmware.h4.cloud.telemetry.model.VappReplicationData;
import com.vmware.h4.cloud.telemetry.model.VmReplicatedDiskData;
import com.vmware.h4.cloud.telemetry.model.VmReplicationData;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.telemetry.BaseTelemetryService;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.common.telemetry.model.ApplianceHardwareData;
import com.vmware.h4.common.telemetry.model.ReplicatorServiceData;
import com.vmware.h4.common.telemetry.model.TaskData;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.h4dm.client.ColdMigrationTemplate;
import com.vmware.h4dm.client.H4dmClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

   private final static Logger log = LoggerFactory.getLogger(TelemetryService.class);

   @Autowired
   protected TelemetrySettings telemetrySettings;

   @Autowired
   protected VappReplicationService vappReplicationService;

   /**
    * Builds every telemetry model sent from here; this class only gathers the inputs, joins them
    * and decides which records to send.
    */
   @Autowired
   protected TelemetryDataProvider dataProvider;

   /**
    * Runs both the periodic collectors registered in init and the one-off task sends from
    * sendTaskTelemetry.
    */
   @Autowired
   @Qualifier("eventScheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected VmReplicationRepo vmReplicationRepo;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected DiagnosticsService diagnosticsService;

   @Autowired
   protected VmReplicationService vmReplicationService;

   @Autowired
   protected PolicyService policyService;

   @Autowired
   protected SlaProfileService slaProfileService;

   @Autowired
   protected TunnelConnector tunnelConnector;

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   @Autowired
   protected VcSiteRepo vcSiteRepo;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected VappReplicationRepo vappReplicationRepo;

   @Autowired
   protected CloudRecoveryPlanRepo recoveryPlanRepo;

   @Autowired
   protected H4dmConnector h4dmConnector;

   @Autowired
   protected ColdMigrationTemplateRepo coldMigrationTemplateRepo;

   @Autowired
   protected ColdMigrationRepo coldMigrationRepo;

   /**
    * Intervals come from properties with the shown defaults; the replication interval also drives
    * the policy, recovery plan and cold migration runs. Each must be positive, since
    * scheduleWithFixedDelay rejects a zero or negative delay with IllegalArgumentException.
    */
   @Value("${telemetry.send.interval.replication:5}")
   protected int replicationSendIntervalInDays;

   @Value("${telemetry.send.interval.topology:5}")
   protected int topologySendIntervalInDays;

   /**
    * The only interval given in minutes; the other intervals are in days.
    */
   @Value("${telemetry.send.interval.appliancehw:30}")
   protected int applianceHwSendIntervalInMinutes;

   @Value("${telemetry.send.interval.rawdata:5}")
   protected int rawDataSendIntervalInDays;

   @Value("${telemetry.send.interval.l2vpn:5}")
   protected int l2vpnDataSendIntervalInDays;

   /**
    * Applied only to the jobs scheduled in minutes; the day-based jobs start with no delay.
    */
   private final static long INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS = 1;

   /**
    * Workflow types whose tasks never produce task telemetry, checked in sendTaskTelemetry.
    */
   private final static Set<String> ignoredTasks = new HashSet<>(Arrays.asList("health", "getAvailableUpdates"));

   /**
    * Schedules eight fixed-delay jobs. With a fixed delay, the next run of a job starts only after
    * its previous run ends plus the interval, so runs of the same job never overlap.
    */
   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // Replication, policy, recovery plan and cold migration collection start at once and repeat
      // every replicationSendIntervalInDays days, five by default.
      scheduler.scheduleWithFixedDelay(this::collectAndSendReplicationTelemetry,
         0, replicationSendIntervalInDays, TimeUnit.DAYS);

      scheduler.scheduleWithFixedDelay(this::collectAndSendPolicyTelemetry,
            0, replicationSendIntervalInDays, TimeUnit.DAYS);

      // Day intervals are converted to minutes so the one-minute initial delay can share a unit
      // with them; with the default of 5 days the period is 7200 minutes.
      scheduler.scheduleWithFixedDelay(() -> jobFactory._collectAndSendTopologyTelemetryJob(),
         INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS, TimeUnit.DAYS.toMinutes(topologySendIntervalInDays), TimeUnit.MINUTES);

      // Appliance hardware data is sent every applianceHwSendIntervalInMinutes minutes, 30 by
      // default, starting after the first minute.
      scheduler.scheduleWithFixedDelay(this::collectAndSendApplianceHardwareTelemetry,
         INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS, applianceHwSendIntervalInMinutes, TimeUnit.MINUTES);

      scheduler.scheduleWithFixedDelay(() -> jobFactory._collectAndSendRawTelemetryDataJob(),
         INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS, TimeUnit.DAYS.toMinutes(rawDataSendIntervalInDays), TimeUnit.MINUTES);

      scheduler.scheduleWithFixedDelay(() -> jobFactory._collectAndSendL2VpnTelemetryJob(),
         INITIAL_DELAY_FOR_SCHEDULED_JOBS_IN_MINS, TimeUnit.DAYS.toMinutes(l2vpnDataSendIntervalInDays), TimeUnit.MINUTES);

      scheduler.scheduleWithFixedDelay(this::collectAndSendRecoveryPlanTelemetry,
            0, replicationSendIntervalInDays, TimeUnit.DAYS);

      scheduler.scheduleWithFixedDelay(this::collectAndSendColdMigrationTelemetry,
              0, replicationSendIntervalInDays, TimeUnit.DAYS);
   }

   public TelemetrySettings getTelemetrySettings() {
      return telemetrySettings;
   }

   /**
    * The collector id is derived from the instance id in TelemetrySettings through
    * telemetryHelper, not returned as stored.
    */
   @Override
   protected String getCollectorInstanceId() {
      return telemetryHelper.obfuscateUuid(getTelemetrySettings().getInstanceId());
   }

   /**
    * Pages through all vApp replications and returns one record per vApp, followed by one record
    * per VM it contains, so vApp and VM records are interleaved in page order. Lookups shared by
    * every record are loaded once before the loop: the vDC network provider map, site ids,
    * encrypted-source ids and data-mover vApp ids.
    */
   public List<TelemetryData> collectReplicationTelemetry() {
      List<TelemetryData> collectedReplications = new ArrayList<>();
      // Keys are the vDC identifiers converted to strings, so VM records can look up the network
      // provider type by string id.
      Map<String, String> orgVdcToNsxType = new HashMap<>();
      vcloudInventoryService.getVdcsNetworkProviderAdmin(new VirtualDataCenterQuery()).forEach(
         (k, v) -> orgVdcToNsxType.put(k.toString(), v));
      Set<String> vcSites = vcSiteRepo.allIds("", true);
      // The session is closed when the try block ends, after all pages are read.
      try (final SystemSession session = new SystemSession()) {
         VappReplicationQuery query = new VappReplicationQuery().withOffset(0);
         Set<String> replicationIdsForEncryptedVms = vmReplicationRepo.findIdsWithEncryptedSourceVm();
         Set<String> vappDataMoverReplicationIds = vappReplicationRepo.findVappDataMoverReplicationIds();
         QueryResult<VappReplicationInfo> vappReplications;
         do {
            vappReplications = vappReplicationService.replications(query);
            for (VappReplicationInfo vappInfo : vappReplications.items) {
               VappReplicationData vappReplicationData = dataProvider.buildVappReplicationModel(vappInfo,
                     vcSites, vappDataMoverReplicationIds);
               collectedReplications.add(vappReplicationData);
               // vApps whose id is in the data-mover set are tagged H4DM and all others HBRSRV;
               // the same check decides below whether replication instances are fetched.
               DataEngine dataEngine = vappDataMoverReplicationIds.contains(vappInfo.id)
                     ? DataEngine.H4DM : DataEngine.HBRSRV;
               List<VmReplicationInfo> vappVms = vappInfo.vmReplications;
               for (VmReplicationInfo vmInfo : vappVms) {
                  // Instances are requested per VM only for HBRSRV vApps; data-mover vApps get an
                  // empty list, so no instance call is made for their VMs.
                  List<ReplicationInstance> instances = vappDataMoverReplicationIds.contains(vappInfo.id)
                        ? Collections.emptyList() : vmReplicationService.instances(vmInfo.id);
                  // The encrypted flag is true when the VM replication id appears in the set read
                  // before the loop; no per-VM query is made for it.
                  VmReplicationData vmDataModel = dataProvider.buildVmReplicationModel(vmInfo,
                        vappInfo, instances, orgVdcToNsxType, vcSites,
                        replicationIdsForEncryptedVms.contains(vmInfo.id),
                        dataEngine);
                  collectedReplications.add(vmDataModel);
               }
            }

            // The next offset is the current offset plus the page size. For a total of 250
            // returned in pages of 100, the offsets are 0, 100 and 200; after the last page, 200
            // plus 50 is not below 250, so the loop stops.
            query = query.withOffset(query.offset.get() + vappReplications.items.size());
         } while (vappReplications.offset + vappReplications.items.size() < vappReplications.total);
      }
      return collectedReplications;
   }

   /**
    * Returns one manager record, then one record per offline replicator, then one per online
    * replicator; with no replicators only the manager record is returned.
    */
   public List<TelemetryData> collectManagerAndReplicatorTelemetry(CloudHealthInfo cloudHealthInfo) {
      List<TelemetryData> collectedTelemetry = new ArrayList<>();

      ManagerHealthInfo managerHealthInfo = cloudHealthInfo.managerHealth;
      List<ReplicatorInfo> offlineReplicators = managerHealthInfo.offlineReplicators;
      List<ReplicatorInfo> onlineReplicators = managerHealthInfo.onlineReplicators;

      ManagerData managerModel = dataProvider.buildManagerModel(managerHealthInfo);
      collectedTelemetry.add(managerModel);

      // Site values of all stored vCenter sites; a replicator whose site is in this set is
      // reported as on-premises.
      Set<String> vcSites = vcSiteRepo.findAll().stream().map(vcs -> vcs.site).collect(Collectors.toSet());

      // Offline replicators are built with the online flag false and online ones below with true;
      // otherwise the two loops are the same.
      for (ReplicatorInfo offlineReplicator : offlineReplicators) {
         boolean isOnprem = vcSites.contains(offlineReplicator.site);
         ReplicatorServiceData replicatorServiceData = dataProvider.buildReplicatorServiceModel(offlineReplicator,
            managerHealthInfo, false, isOnprem);
         collectedTelemetry.add(replicatorServiceData);
      }

      for (ReplicatorInfo onlineReplicator : onlineReplicators) {
         boolean isOnprem = vcSites.contains(onlineReplicator.site);
         ReplicatorServiceData replicatorServiceData = dataProvider.buildReplicatorServiceModel(onlineReplicator,
            managerHealthInfo, true, isOnprem);
         collectedTelemetry.add(replicatorServiceData);
      }

      return collectedTelemetry;
   }

   /**
    * Lists the replicated disks of each VM replication from the manager and returns one record per
    * disk. VM replications that belong to data-mover vApps are skipped before any manager call.
    */
   public List<TelemetryData> collectReplicatedVmDisks() {
      List<TelemetryData> collectedDisks = new ArrayList<>();
      
      Set<String> vappDataMoverReplicationIds = vappReplicationRepo.findVappDataMoverReplicationIds();
      
      // All VM replications are loaded first, then those whose vApp replication id is in the
      // data-mover set are dropped.
      List<VmReplication> vmReplications = vmReplicationRepo.replications().stream()
            .filter(r -> !vappDataMoverReplicationIds.contains(r.vappReplicationId))
            .collect(Collectors.toList());
      
      // Both resources close when the block ends, the manager client first and then the session,
      // in reverse order of opening.
      try (final SystemSession session = new SystemSession();
            final ManagerClient managerClient = managerConnector.acquire()) {
         for (VmReplication vmReplication : vmReplications) {
            // One manager call per remaining VM replication, keyed by its manager replication id.
            List<ReplicatedDiskInfo> replicatedDisks = managerClient.listReplicatedDisks(vmReplication.managerReplicationId);
            for (ReplicatedDiskInfo diskInfo : replicatedDisks) {
               VmReplicatedDiskData vmDiskData = dataProvider.buildVmReplicatedDisksData(diskInfo, vmReplication);
               collectedDisks.add(vmDiskData);
            }
         }
      }
      return collectedDisks;
   }

   /**
    * Sends the replication records and then the disk records. Both sit in one try block, so a
    * failure while collecting replications also skips the disk records.
    */
   public void collectAndSendReplicationTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            List<TelemetryData> collectedReplications = collectReplicationTelemetry();
            collectedReplications.forEach(this::sendTelemetryData);
            log.info("Replication telemetry data is buffered.");

            List<TelemetryData> collectedReplicatedVmDisks = collectReplicatedVmDisks();
            collectedReplicatedVmDisks.forEach(this::sendTelemetryData);
            log.info("VM replicated disks telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send replication or VM disks telemetry", e);
         }
      }
   }

   /**
    * Sends a single appliance hardware record per run; an exception is logged, and the next
    * scheduled run tries again.
    */
   public void collectAndSendApplianceHardwareTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            ApplianceHardwareData applianceHardwareData = dataProvider.buildApplianceHardwareData();
            sendTelemetryData(applianceHardwareData);
            log.info("Appliance hardware telemetry data is buffered: {}", applianceHardwareData.toString());
         } catch (Exception e) {
            log.error("Unable to send appliance hardware telemetry", e);
         }
      }
   }

   /**
    * Policies and SLA profiles each have their own try block and session, so a failure in one
    * still lets the other be sent.
    */
   public void collectAndSendPolicyTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         try (SystemSession unused = new SystemSession()) {
            policyService.all().stream().map(p -> dataProvider.buildReplicationPolicyModel(p)).
               forEach(this::sendTelemetryData);
            log.info("Replication policy telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send replication policy telemetry", e);
         }
         try (SystemSession unused = new SystemSession()) {
            slaProfileService.all().stream().map(p -> dataProvider.buildSlaProfileModel(p)).
               forEach(this::sendTelemetryData);
            log.info("SLA profile telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send sla profile telemetry", e);
         }
      }
   }

   /**
    * Called per job task rather than on a schedule; private workflows and the ignored types
    * produce nothing. The record is built on the calling thread, and only the send is handed to
    * the scheduler.
    */
   public void sendTaskTelemetry(Task task) {
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            if (!task.workflowInfo.isPrivate && !ignoredTasks.contains(task.workflowInfo.type)) {
               TaskData taskData = dataProvider.buildTaskModel(task);
               // Run in background thread to not block current task
               scheduler.execute(() -> sendTelemetryData(taskData));
               log.trace("Task telemetry data is buffered: {}", taskData.toString());
            }
         } catch (Exception e) {
            // Only errors while building the record or submitting it are caught here; an exception
            // thrown by the send itself happens on the scheduler thread.
            log.error("Unable to send task telemetry: " + task.toString(), e);
         }
      }
   }

   /**
    * Sends one record per recovery plan, then one per recovery step, joined with its plan and the
    * step's vApp and VM replications. Any exception abandons the rest of the run and is logged.
    */
   public void collectAndSendRecoveryPlanTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {
         try {
            // Plans are keyed by id so that each step can find its plan; Collectors.toMap throws
            // IllegalStateException if two plans share an id.
            Map<UUID, RecoveryPlanInfo> plans = recoveryPlanRepo.all()
               .stream().collect(Collectors.toMap(p -> p.id, Function.identity()));
            plans.values().stream()
               .map(p -> dataProvider.buildRecoveryPlanModel(p))
               .forEach(this::sendTelemetryData);

            // The step, vApp and VM replication rows are read once per plan and grouped by plan
            // id, so each step only filters its own plan's set instead of querying again.
            Map<UUID, Set<RecoveryStepVappVmReplications>> vappVmReplicationsMap =
               plans.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                  e -> recoveryPlanRepo.getStepsAndVappAndVmReplications(e.getKey(), null, true)));
            List<RecoveryStepInfo> steps = recoveryPlanRepo.allSteps();
            steps.stream()
               .map(s -> {
                  // Keeps the rows whose step id equals this step's id; a step with no matching
                  // rows gets an empty list.
                  List<RecoveryStepVappVmReplications> stepVappVmReplications = vappVmReplicationsMap.get(s.recoveryPlanId)
                     .stream().filter(st -> st.stepId.equals(s.id)).collect(Collectors.toList());
                  return dataProvider.buildRecoveryStepModel(plans.get(s.recoveryPlanId),
                        s, stepVappVmReplications);
               })
               .forEach(this::sendTelemetryData);

            log.info("Recovery plan telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send Recovery plan telemetry", e);
         }
      }
   }

   /**
    * Sends cold migration template records and then cold migration records, each in its own try
    * block so a failure in one still lets the other run. Each part joins rows from the local
    * repository with the items returned by the data mover client, matched by id.
    */
   public void collectAndSendColdMigrationTelemetry() {
      if (telemetrySettings.isTelemetryEnabled()) {

         // send telemetry for cold migration templates
         try {
            final Map<UUID, ColdMigrationTemplate> idToTemplateMap;
            // The client is closed as soon as the listing is read, before any record is built.
            try (H4dmClient client = h4dmConnector.acquire()) {
               idToTemplateMap = client
                     .cold_mig_templates(null, null, null,
                           null).items
                     .stream().collect(Collectors.toMap(cm -> cm.id, Function.identity()));
            }
            // The local repository decides which records are sent; a template with no matching
            // item from the client gets null as the second argument.
            coldMigrationTemplateRepo.listAll()
                  .stream().map(cmt -> dataProvider.buildColdMigrationTemplateData(cmt,
                  idToTemplateMap.get(cmt.id)))
                  .forEach(this::sendTelemetryData);
            log.info("Cold migration template telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send Cold migration template telemetry", e);
         }


         // send telemetry for cold migrations
         try {
            final Map<UUID, ColdMigration> idToMigrationMap;
            try (final H4dmClient client = h4dmConnector.acquire()) {
               idToMigrationMap = client
                     .cold_mig_list(null, null, null, null).items
                     .stream().collect(Collectors.toMap(cm -> cm.id, Function.identity()));
            }
            // The same join for migrations: every stored migration is sent, with null when the
            // client returned no item with that id.
            coldMigrationRepo.getAll().values()
                  .stream().map(cm -> dataProvider.buildColdMigrationData(cm,
                     idToMigrationMap.get(cm.id)))
                  .forEach(this::sendTelemetryData);
            log.info("Cold migration telemetry data is buffered.");
         } catch (Exception e) {
            log.error("Unable to send Cold migration telemetry", e);
         }

      }
   }

}
