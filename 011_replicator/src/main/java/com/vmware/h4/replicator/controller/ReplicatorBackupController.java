/*
 * Adapts the shared backup controller to the replicator in two ways. Backup, removal and restore
 * tasks are built by the replicator's JobFactory, and a set of backup-schedule endpoints is added
 * on top. Each schedule endpoint first checks that the onprem Spring profile is active. If it is
 * not, the endpoint logs an error and throws UnsupportedOperationException; otherwise it delegates
 * to ReplicatorBackupSchedulerService. The download cookie helper, backup service, repo and events
 * service go to the base class. The job factory, environment and scheduler service are kept in
 * this class.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.TestFileServerRequest;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.common.controller.BackupController;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.replicator.backup.ReplicatorBackupSchedulerService;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.services.EventsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorBackupController extends BackupController {

   private static final Logger log = LoggerFactory.getLogger(ReplicatorBackupController.class);

   protected JobFactory jobFactory;

   /**
    * This is read only by the onprem profile checks that guard every schedule endpoint below.
    */
   protected final Environment environment;

   protected ReplicatorBackupSchedulerService replicatorBackupSchedulerService;

   public ReplicatorBackupController(final DownloadCookieUtil downloadCookieUtil,
                                     final BackupService backupService,
                                     final BackupRepo backupRepo,
                                     final EventsService eventsService,
                                     final JobFactory jobFactory,
                                     final Environment environment,
                                     final ReplicatorBackupSchedulerService replicatorBackupSchedulerService) {
      // The base class gets the four shared collaborators in its own order. The remaining three
      // dependencies are assigned here afterwards.
      super(downloadCookieUtil,backupService,backupRepo,eventsService);
      this.jobFactory = jobFactory;
      this.environment = environment;
      this.replicatorBackupSchedulerService = replicatorBackupSchedulerService;
   }

   /**
    * The base controller calls this hook to start a backup. The id, password and scheduled flag
    * are forwarded, and a constant false is the last JobFactory argument for every replicator
    * backup.
    */
   @Override
   protected ApiTask<BackupInfo> backupJob(final UUID backupId, final String password, final boolean isScheduled) {
      return jobFactory.backupJob(backupId, password, isScheduled, false);
   }

   @Override
   protected ApiTask<Void> backupRemovalJob(final UUID backupId, final boolean isPrivate) {
      // Same pattern as backupJob: the private flag is forwarded, and the last argument is always
      // false here.
      return jobFactory.backupRemovalJob(backupId, isPrivate, false);
   }

   @Override
   protected ApiTask<Void> restoreJob(final String uploadId, final String password) {
      // Restore is keyed by the upload id the caller supplied, not by a backup id, and the
      // password is forwarded unchanged.
      return jobFactory.restoreJob(uploadId, password);
   }

   @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/schedule")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void createSchedule(@Validated @RequestBody BackupScheduleRequest request) {
      // Without the onprem profile the request fails here, before the scheduler service is
      // touched. No schedule is created on any other deployment profile.
      if(!environment.acceptsProfiles(Profiles.of("onprem"))) {
         log.error("Backup scheduling is only supported for onprem replicator.");
         throw new UnsupportedOperationException();
      }

      replicatorBackupSchedulerService.createSchedule(request);
   }

   @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/backups/schedule")
   public ApiOptional<BackupScheduleInfo> getSchedule() {
      if(!environment.acceptsProfiles(Profiles.of("onprem"))) {
         log.error("Backup scheduling is only supported for onprem replicator.");
         throw new UnsupportedOperationException();
      }

      BackupScheduleInfo backupScheduleInfo = replicatorBackupSchedulerService.getSchedule();
      // Wrapping the result in ApiOptional gives the caller an optional value instead of a bare
      // schedule object.
      return new ApiOptional<>(backupScheduleInfo);
   }

   @RequestMappingVer45Plus(method = RequestMethod.PATCH, value = "/backups/schedule")
   public BackupScheduleInfo editSchedule(@Validated @RequestBody BackupScheduleRequest request) {
      if(!environment.acceptsProfiles(Profiles.of("onprem"))) {
         log.error("Backup scheduling is only supported for onprem replicator.");
         throw new UnsupportedOperationException();
      }

      // PATCH returns the schedule that the service gives back after the edit. Create and delete
      // return no body and answer 204.
      return replicatorBackupSchedulerService.editSchedule(request);
   }

   @RequestMappingVer45Plus(method = RequestMethod.DELETE, value = "/backups/schedule")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteSchedule() {
      // Deleting is guarded like the other schedule calls, so the scheduler service is never asked
      // to delete on a non-onprem profile.
      if(!environment.acceptsProfiles(Profiles.of("onprem"))) {
         log.error("Backup scheduling is only supported for onprem replicator.");
         throw new UnsupportedOperationException();
      }

      replicatorBackupSchedulerService.deleteSchedule();
   }

   @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/schedule/test")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> testServerConnection(@Validated @RequestBody TestFileServerRequest request) {
      if(!environment.acceptsProfiles(Profiles.of("onprem"))) {
         log.error("Backup scheduling is only supported for onprem replicator.");
         throw new UnsupportedOperationException();
      }

      // The test request is handed to testUpload, so the check is done as an upload to the given
      // file server.
      return replicatorBackupSchedulerService.testUpload(request);
   }
}
