/*
 * Extends the common backup scheduler so that creating, editing and deleting the schedule each
 * post a management event, on success and on failure alike. Scheduled backup, file upload and
 * remote delete jobs come from the cloud JobFactory. Each override first calls the base class,
 * which does the scheduling work. It then posts an event through a supplier. On failure, that
 * event carries the caught exception, which is then rethrown unchanged so callers see the original
 * error.
 */
package com.vmware.h4.cloud.backup;

import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.BackupSchedulerService;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.task.rest.model.ApiTask;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CloudBackupSchedulerService extends BackupSchedulerService {
    protected final JobFactory jobFactory;
    protected final ManagementEventsService eventsService;

    /**
     * The timing values are in milliseconds. Their defaults are a 30000 ms (30 s) job poll
     * interval, a 1800000 ms (30 min) poll timeout, and schedule intervals allowed between 1800000
     * ms (30 min) and 604800000 ms (7 days).
     */
    public CloudBackupSchedulerService(
            CloudBackupService backupService,
            BackupRepo backupRepo,
            ScheduledExecutorService backupScheduler,
            SecretKeeper secretKeeper,
            ConfigService configService,
            RuntimeConfig runtimeConfig,
            @Value("${backup.scheduled.job.poll.interval:30000}") long jobPollIntervalInMillis,
            @Value("${backup.scheduled.job.poll.timeout:1800000}") long jobPollTimeoutInMillis,
            @Value("${backup.scheduled.minimum.interval:1800000}") long minScheduleIntervalInMillis,
            @Value("${backup.scheduled.maximum.interval:604800000}") long maxScheduleIntervalInMillis,
            JobFactory jobFactory,
            ManagementEventsService eventsService
    ) {
        super(backupService, backupRepo, backupScheduler, secretKeeper, configService, runtimeConfig, jobPollIntervalInMillis, jobPollTimeoutInMillis, minScheduleIntervalInMillis, maxScheduleIntervalInMillis);
        this.jobFactory = jobFactory;
        this.eventsService = eventsService;
    }

    /**
     * The try-with-resources closes the SystemSession once the factory returns or throws, so the
     * system session covers only the job creation.
     */
    protected ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        // Create the job under a system session
        try (SystemSession ignored = new SystemSession()) {
            return jobFactory.scheduledBackupJob(backupScheduleSpec);
        }
    }

    @Override
    public void createSchedule(BackupScheduleRequest request) {
        try {
            // The success event is posted only after the base call returns normally; if the base
            // call throws, control goes straight to the catch block.
            super.createSchedule(request);
            eventsService.postEvent(() ->
                    eventsService.buildBackupScheduleEvent(
                            EventType.createBackupSchedule,
                            request.fileServerUrl,
                            request.intervalInMinutes,
                            null
                    ));
        } catch (Exception error) {
            // The failure event reuses the request's URL and interval and attaches the error. The
            // rethrow compiles without a throws clause because the try block can raise only
            // unchecked exceptions.
            eventsService.postEvent(() ->
                    eventsService.buildBackupScheduleEvent(
                            EventType.createBackupSchedule,
                            request.fileServerUrl,
                            request.intervalInMinutes,
                            error
                    ));
            throw error;
        }
    }

    @Override
    public BackupScheduleInfo editSchedule(BackupScheduleRequest request) {
        try {
            BackupScheduleInfo result = super.editSchedule(request);
            eventsService.postEvent(() ->
                    eventsService.buildBackupScheduleEvent(
                            EventType.editBackupSchedule,
                            request.fileServerUrl,
                            request.intervalInMinutes,
                            null
                    ));
            return result;
        } catch (Exception error) {
            eventsService.postEvent(() ->
                    eventsService.buildBackupScheduleEvent(
                            EventType.editBackupSchedule,
                            request.fileServerUrl,
                            request.intervalInMinutes,
                            error
                    ));
            throw error;
        }
    }

    @Override
    public void deleteSchedule() {
        try {
            super.deleteSchedule();
            // Deleting takes no request, so the event has no file server URL or interval to
            // report.
            eventsService.postEvent(() ->
                    eventsService.buildBackupScheduleEvent(
                            EventType.deleteBackupSchedule,
                            null,
                            null,
                            null
                    ));
        } catch (Exception error) {
            eventsService.postEvent(() ->
                    eventsService.buildBackupScheduleEvent(
                            EventType.deleteBackupSchedule,
                            null,
                            null,
                            error
                    ));
            throw error;
        }
    }

    /**
     * isUpload chooses the job. Only the upload job receives jobListener; the remote delete job is
     * built without it.
     */
    protected ApiTask<Void> fileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath, boolean isUpload, JobListener<Void> jobListener) {
        return isUpload
                ? jobFactory.fileUploadJob(fileServerSpec, filePath, jobListener)
                : jobFactory.remoteFileDeleteJob(fileServerSpec, filePath);
    }
}
