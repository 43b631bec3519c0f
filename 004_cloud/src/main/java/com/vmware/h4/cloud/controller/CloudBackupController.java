/*
 * Adapts the shared backup controller to this application. It supplies the download content type
 * and turns backup, removal and restore requests into jobs from JobFactory. It also adds endpoints
 * that create, read, edit, delete and test a backup schedule through CloudBackupSchedulerService.
 * The parent gets the cookie util, service, repository and events service, while the job factory
 * and scheduler stay in this class.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.backup.CloudBackupSchedulerService;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.events.ManagementEventsService;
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
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "backups")
@RestController
public class CloudBackupController extends BackupController {
    /**
     * Builds the backup, removal and restore jobs returned by the overridden hooks.
     */
    protected final JobFactory jobFactory;
    /**
     * Holds the backup schedule logic, and every schedule endpoint forwards to it.
     */
    protected final CloudBackupSchedulerService cloudBackupSchedulerService;

    public CloudBackupController(DownloadCookieUtil downloadCookieUtil,
                                 BackupService backupService,
                                 BackupRepo backupRepo,
                                 ManagementEventsService eventsService,
                                 JobFactory jobFactory,
                                 CloudBackupSchedulerService cloudBackupSchedulerService) {
        super(downloadCookieUtil, backupService, backupRepo, eventsService);
        this.jobFactory = jobFactory;
        this.cloudBackupSchedulerService = cloudBackupSchedulerService;
    }

    @Override
    protected String downloadContentType() {
        return "application/vnd.vmware.h4-v4.7+x-gtar;charset=UTF-8";
    }

    @Override
    protected ApiTask<BackupInfo> backupJob(UUID backupId,
                                            String password,
                                            boolean isScheduled) {
        // The last argument is fixed to false for every backup job started here, while the
        // password and the scheduled flag pass through unchanged.
        return jobFactory.backupJob(backupId, password, isScheduled, false);
    }

    @Override
    protected ApiTask<Void> backupRemovalJob(UUID backupId,
                                             boolean isPrivate) {
        // As with backups, the final argument is always false, and only the id and privacy flag
        // come from the caller.
        return jobFactory.backupRemovalJob(backupId, isPrivate, false);
    }

    @Override
    protected ApiTask<Void> restoreJob(String uploadId,
                                       String password) {
        // A restore works from an upload id rather than a backup id, plus the password.
        return jobFactory.restoreJob(uploadId, password);
    }

    /**
     * The request body is validated before the service is called, and a successful call answers
     * 204 with no body.
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/schedule")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createSchedule(@Validated @RequestBody BackupScheduleRequest request) {
        cloudBackupSchedulerService.createSchedule(request);
    }

    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/backups/schedule")
    public ApiOptional<BackupScheduleInfo> getSchedule() {
        // The service result is wrapped in ApiOptional rather than returned bare, so the response
        // takes ApiOptional's shape.
        final BackupScheduleInfo backupScheduleInfo = cloudBackupSchedulerService.getSchedule();
        return new ApiOptional<>(backupScheduleInfo);
    }

    /**
     * PATCH reuses the create request type and its validation, and returns the updated schedule
     * rather than 204.
     */
    @RequestMappingVer45Plus(method = RequestMethod.PATCH, value = "/backups/schedule")
    public BackupScheduleInfo editSchedule(@Validated @RequestBody BackupScheduleRequest request) {
        return cloudBackupSchedulerService.editSchedule(request);
    }

    /**
     * Takes no id, since there is one schedule to delete, and answers 204.
     */
    @RequestMappingVer45Plus(method = RequestMethod.DELETE, value = "/backups/schedule")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteSchedule() {
        cloudBackupSchedulerService.deleteSchedule();
    }

    /**
     * Answers 202 with the task that runs the file server test, so the caller polls the task for
     * the outcome.
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/schedule/test")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> testServerConnection(@Validated @RequestBody TestFileServerRequest request) {
        return cloudBackupSchedulerService.testUpload(request);
    }
}
