/*
 * Base class for jobs that drive h4dm tasks for cold migrations. It injects the repositories and
 * services those jobs use. Its nextStep overload registers an h4dm task id with
 * H4dmTaskMonitorService, along with a success callback, an error callback and a progress target,
 * and then throws SuspendExecution. As a result, execution continues only through the registered
 * callbacks. It also provides helpers that delete the per-migration independent disk and check a
 * VDC before loading it. Because the class is a JobListener, it releases any held jobLock when the
 * task completes.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToDeletePlacementObjectException;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VirtualDCDisabledException;
import com.vmware.h4.cloud.api.exceptions.VirtualDCNotFoundException;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.model.ColdMigrationState;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.replication.ColdMigrationService;
import com.vmware.h4.cloud.replication.ColdMigrationStateResolver;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.service.H4dmConnector;
import com.vmware.h4.cloud.service.H4dmTaskMonitorService;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class H4dmBaseJob<R> extends C4BaseJob implements Job<R>, JobListener<R> {

  private static final Logger log = LoggerFactory.getLogger(H4dmBaseJob.class);

  @Autowired
  protected ColdMigrationRepo migrationRepo;

  @Autowired
  protected ColdMigrationService migrationService;

  @Autowired
  protected ColdMigrationStateResolver stateResolver;

  @Autowired
  protected H4dmConnector h4dmConnector;

  @Autowired
  protected DatastoreManagementService datastoreManagementService;

  @Autowired
  protected H4dmTaskMonitorService taskMonitorService;

  @Autowired
  protected LocalVcloudInventoryService vcloudInventoryService;

  /**
   * This field is not assigned here; releaseLock copes with it being null.
   */
  protected JobLock jobLock;

  /**
   * This method never returns normally, because it always throws SuspendExecution. The R return
   * type lets callers write "return nextStep(...)" as the last statement of a step.
   */
  protected <RT> R nextStep(final JobExecution<R> jobExecution, final UUID taskId, final int progressTo,
                            final ReplicationListener.NextStep<R,RT> nextStep, final ReplicationListener.OnError onError) {
    taskMonitorService.registerTask(jobExecution, taskId, nextStep, onError, progressTo);
    log.debug("Suspending execution for cold migration task {}, waiting for h4dm task {} to complete",
            jobExecution.task.id, taskId);
    throw new SuspendExecution();
  }

  protected boolean isAlreadyRecovered(final ColdMigrationInfo migrationInfo) {
    // The stored state string is compared case-insensitively with the enum name. A null state
    // yields false.
    return ColdMigrationState.COMPLETE.name().equalsIgnoreCase(migrationInfo.state);
  }

  /**
   * Leads to one of three outcomes. If the service gives back a task id, the job suspends on that
   * task. If no id comes back, or the call throws, the job warns and runs nextStep at once. If the
   * task itself fails, the job warns and resumes with nextStep, so a failed delete never fails the
   * job.
   */
  protected R deleteIndependentDisk(final JobExecution<R> jobExecution, final UUID migrationId, final Supplier<R> nextStep) {
    Optional<String> deleteTaskId = Optional.empty();
    // For a migration id U, the disk name is "C4CM-U".
    final String diskName = "C4CM-" + migrationId;
    try {
      deleteTaskId = datastoreManagementService.deleteIndependentDisk(diskName);
    } catch (Exception e) {
      log.warn("Failed to delete independent disk {}.", diskName, e);
      // When the call throws, deleteTaskId stays empty. The branch below then records a second
      // warning, this time citing IndependentDiskNotFoundException.
      jobExecution.onWarning(new FailedToDeletePlacementObjectException(diskName), e);
    }
    if (deleteTaskId.isEmpty()){
      log.warn("Independent disk {} has been already deleted", diskName);
      jobExecution.onWarning(new FailedToDeletePlacementObjectException(diskName), new IndependentDiskNotFoundException(diskName));
      return nextStep.get();
    }
    // 20 is the progress reported once the delete task is done.
    return nextStep(jobExecution, deleteTaskId.get(), 20,
       (C4BaseJob.NextStep<R>) (jobResult, taskId) -> {
         log.debug("Deleted independent disk {}", diskName);
         return nextStep.get();
      },
      (C4BaseJob.OnError) (debugInfo, details, taskId, e) -> {
         log.debug("Failed to delete independent disk." +
                    "DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId, e);
         log.warn("Failed to delete independent disk {}.", diskName);
         Exception error = new FailedToDeletePlacementObjectException(diskName);
         jobExecution.onWarning(error, e);
         // The error callback runs outside the suspended execute, so the supplier is run through
         // jobEngine.resume instead of being returned.
         jobEngine.resume(jobExecution, je -> nextStep.get());
      }
    );
  }

  protected VdcInfo getVdcInfo(final UUID vdcId, final boolean applyPvdcFilter) {
    // A lookup of the admin org-VDC record by id. The checks below run in order: not found, hidden
    // by the pVDC filter, then disabled.
    final Optional<QueryResultAdminVdcRecordType> recordType =
            vcloudInventoryService.findFirstAdmin(QueryType.ADMIN_ORGVDC, QueryFormat.IDRECORDS, "id==" + vdcId);
    if (!recordType.isPresent()) {
      throw new VirtualDCNotFoundException(vdcId.toString());
    }
    boolean isThinProvEnabled = recordType.get().isIsThinProvisioned();
    // The filter applies only when it is enabled in the runtime config and the caller asks for it.
    // The provider VDC URN is converted to an id before the membership check, and a VDC that fails
    // the check is reported as not found.
    if (runtimeConfig.isPvdcFilterEnabled() && applyPvdcFilter &&
            !runtimeConfig.getPvdcFilter().contains(VcdApiUtil.urn2id(recordType.get().getProviderVdc()))) {
      log.warn("oVDC {} is not visible based on the service's pVDC configuration.", vdcId);
      throw new VirtualDCNotFoundException(vdcId.toString());
    }
    if (!recordType.get().isIsEnabled()) {
      throw new VirtualDCDisabledException(recordType.get().getName(), vdcId.toString());
    }
    final String orgName = recordType.get().getOrgName();
    final UUID orgId = VcdApiUtil.urn2uuid(recordType.get().getOrg());

    VdcType vdc;
    // Admin callers fetch the VDC over the admin connection; other callers use the regular one.
    if (securityHolder.isAdmin()) {
      try (VcloudClient vcdAdmin = vcloudConnector.acquireAdmin()) {
        vdc = vcdAdmin.getVdc(vdcId);
      }
    } else {
      try (VcloudClient vcd = vcloudConnector.acquire()) {
        vdc = vcd.getVdc(vdcId);
      }
    }
    return new VdcInfo(vdc, orgId, orgName, null, isThinProvEnabled);
  }

  protected void releaseLock() {
    if (jobLock != null) {
      jobLock.releaseLock();
    }
  }

  @Override
  public void onCompleted(final Task<R> completedTask) {
    // Releases the lock when the task completes.
    releaseLock();
  }

}
