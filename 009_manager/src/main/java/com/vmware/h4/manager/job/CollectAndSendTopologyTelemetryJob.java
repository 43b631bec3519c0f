/*
 * Gathers topology telemetry in two stages. A ManagerHealthInfoJob child job first obtains the
 * manager's health. collectAndSend then builds manager service data from it and sends that
 * together with telemetry collected from the replicators. Nothing runs while telemetry is
 * disabled.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.replication.ManagerHealthInfoJob;
import com.vmware.h4.manager.telemetry.TelemetryDataProvider;
import com.vmware.h4.manager.telemetry.TelemetryService;
import com.vmware.h4.manager.telemetry.model.ManagerServiceData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CollectAndSendTopologyTelemetryJob extends SuspendableJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(CollectAndSendTopologyTelemetryJob.class);

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected TelemetryService telemetryService;

   @Autowired
   protected TelemetrySettings telemetrySettings;

   @Autowired
   protected TelemetryDataProvider dataProvider;

   public CollectAndSendTopologyTelemetryJob() {}

   @Override
   public Void execute(JobExecution<Void> jobExecution) {

      // When telemetry is disabled, the job completes at once with null and no child job is
      // created.
      if (!telemetrySettings.isTelemetryEnabled()) {
         return null;
      }

      ManagerHealthInfoJob managerHealthInfoJob = jobFactory.mkManagerHealthInfoJob();
      // collectAndSend runs with the child job's health result. 0 and 70 are passed as the
      // progress values for this stage, below the 80 and 90 that collectAndSend reports later.
      return childJob(managerHealthInfoJob, jobExecution, 0, 70,
               healthInfo -> collectAndSend(jobExecution, healthInfo));
   }

   /**
    * Manager data is sent before replicator data is collected. Progress is reported as 80 once the
    * manager data is built and as 90 after every replicator entry has been passed to
    * sendTelemetryData. The log lines call the data buffered, not delivered.
    */
   protected Void collectAndSend(JobExecution<Void> jobExecution, ManagerHealthInfo health) {
      ManagerServiceData managerServiceData = dataProvider.obtainManagerServiceData(health);
      jobExecution.onProgress(80);
      telemetryService.sendTelemetryData(managerServiceData);
      log.info("Manager service telemetry data is buffered: {}", managerServiceData.toString());
      List<TelemetryData> collectedData = telemetryService.collectReplicatorsTelemetry();
      collectedData.forEach(telemetryData -> telemetryService.sendTelemetryData(telemetryData));
      jobExecution.onProgress(90);
      log.info("Replicator service telemetry data is buffered.");
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("telemetrySendTopology", "telemetry", null, true, null);
   }
}
