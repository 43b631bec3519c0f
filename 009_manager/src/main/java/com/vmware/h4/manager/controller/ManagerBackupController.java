/*
 * Adapts the shared BackupController to the manager. It sets the download media type and sends
 * backup, removal and restore work to JobFactory. It also adds backup-schedule create, read, edit
 * and delete routes under /backups/schedule, plus a file-server connection test. Each schedule
 * route first checks runtimeConfig.isV2V(); if that is false it logs an error and throws
 * UnsupportedOperationException. Only after that check does it call ManagerBackupSchedulerService.
 * Dependencies come in through the constructor: four go to the superclass and three are kept here.
 */
package com.vmware.h4.manager.controller;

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
import com.vmware.h4.manager.backup.ManagerBackupSchedulerService;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagerBackupController extends BackupController {

    private static final Logger log = LoggerFactory.getLogger(ManagerBackupController.class);

    /**
     * Builds the backup, removal and restore tasks.
     */
    protected JobFactory jobFactory;

    /**
     * Read by every schedule route to decide whether scheduling is allowed on this manager.
     */
    protected RuntimeConfig runtimeConfig;

    /**
     * Stores and runs the backup schedule; it is reached only after the isV2V check passes.
     */
    protected ManagerBackupSchedulerService managerBackupSchedulerService;

    public ManagerBackupController(RuntimeConfig runtimeConfig,
                                   DownloadCookieUtil downloadCookieUtil,
                                   BackupService backupService,
                                   BackupRepo backupRepo,
                                   ManagementEventsService eventsService,
                                   JobFactory jobFactory,
                                   ManagerBackupSchedulerService managerBackupSchedulerService) {
        // The superclass gets the download cookie helper, the backup service, the repository and
        // the events service. The remaining three are stored below.
        super(downloadCookieUtil, backupService, backupRepo, eventsService);
        this.jobFactory = jobFactory;
        this.runtimeConfig = runtimeConfig;
        this.managerBackupSchedulerService = managerBackupSchedulerService;
    }

    @Override
    protected String downloadContentType() {
        // Fixed media type sent with backup downloads; clients that match on this exact string
        // break if it changes.
        return "application/vnd.vmware.h4-v4.7+x-gtar;charset=UTF-8";
    }

    @Override
    protected ApiTask<BackupInfo> backupJob(UUID backupId,
                                            String password,
                                            boolean isScheduled) {
        // isScheduled is passed through, while the fourth argument is always false for this
        // controller.
        return jobFactory.backupJob(backupId, password, isScheduled, false);
    }

    /**
     * Not an override; like backupJob, it always passes false as the last argument.
     */
    public ApiTask<Void> backupRemovalJob(UUID backupId, boolean isPrivate) {
        return jobFactory.backupRemovalJob(backupId, isPrivate, false);
    }

    @Override
    protected ApiTask<Void> restoreJob(String uploadId, String password) {
        // Passes uploadId and password to the restore job unchanged.
        return jobFactory.restoreJob(uploadId, password);
    }

    /**
     * Replies 204 with no body once the schedule is created.
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/schedule")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createSchedule(@Validated @RequestBody BackupScheduleRequest request) {
        // The same guard is repeated in all five schedule routes, so a manager for which isV2V()
        // is false never reaches the scheduler service.
        if (!runtimeConfig.isV2V()) {
            log.error("Backup scheduling is only supported for v2v manager.");
            throw new UnsupportedOperationException();
        }
        managerBackupSchedulerService.createSchedule(request);
    }

    @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/backups/schedule")
    public ApiOptional<BackupScheduleInfo> getSchedule() {
        if (!runtimeConfig.isV2V()) {
            log.error("Backup scheduling is only supported for v2v manager.");
            throw new UnsupportedOperationException();
        }
        // The service result is wrapped in ApiOptional, while editSchedule returns its
        // BackupScheduleInfo without a wrapper.
        final BackupScheduleInfo backupScheduleInfo = managerBackupSchedulerService.getSchedule();
        return new ApiOptional<>(backupScheduleInfo);
    }

    /**
     * PATCH returns the schedule as the service reports it after the edit.
     */
    @RequestMappingVer45Plus(method = RequestMethod.PATCH, value = "/backups/schedule")
    public BackupScheduleInfo editSchedule(@Validated @RequestBody BackupScheduleRequest request) {
        if (!runtimeConfig.isV2V()) {
            log.error("Backup scheduling is only supported for v2v manager.");
            throw new UnsupportedOperationException();
        }
        return managerBackupSchedulerService.editSchedule(request);
    }

    /**
     * Replies 204 with no body after the schedule is removed.
     */
    @RequestMappingVer45Plus(method = RequestMethod.DELETE, value="/backups/schedule")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteSchedule() {
        if (!runtimeConfig.isV2V()) {
            log.error("Backup scheduling is only supported for v2v manager.");
            throw new UnsupportedOperationException();
        }
        managerBackupSchedulerService.deleteSchedule();
    }

    /**
     * Replies 202 Accepted with a task, because the upload test runs asynchronously.
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/schedule/test")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> testServerConnection(@Validated @RequestBody TestFileServerRequest request) {
        if (!runtimeConfig.isV2V()) {
            log.error("Backup scheduling is only supported for v2v manager.");
            throw new UnsupportedOperationException();
        }
        return managerBackupSchedulerService.testUpload(request);
    }

}
