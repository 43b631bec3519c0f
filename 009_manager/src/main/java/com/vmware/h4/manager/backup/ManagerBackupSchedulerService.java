/*
 * Adapts the shared backup scheduler to the manager. The constructor passes the injected services
 * and the poll and interval settings to the base class, and JobFactory supplies the jobs that
 * class runs. Create, edit and delete of a schedule first run the base implementation and then
 * post a management event of the matching type, carrying the request's file server URL and
 * interval. If the base call throws, the same event is posted with the exception attached and the
 * exception is rethrown, so callers still see the failure.
 */
package com.vmware.h4.manager.backup;

import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.BackupSchedulerService;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerBackupSchedulerService extends BackupSchedulerService {
    protected final JobFactory jobFactory;
    protected final ManagementEventsService eventsService;

    /**
     * Defaults are in milliseconds: poll a scheduled job every 30000 (30 s) with a timeout of
     * 1800000 (30 min). A schedule interval must lie between 1800000 (30 min) and 604800000 (7 ×
     * 24 × 3600 × 1000, one week).
     */
    public ManagerBackupSchedulerService(ManagerBackupService backupService,
                                         BackupRepo backupRepo,
                                         ScheduledExecutorService backupScheduler,
                                         SecretKeeper secretKeeper,
                                         BaseConfigService configService,
                                         RuntimeConfigBase runtimeConfig,
                                         @Value("${backup.scheduled.job.poll.interval:30000}") long jobPollIntervalInMillis,
                                         @Value("${backup.scheduled.job.poll.timeout:1800000}") long jobPollTimeoutInMillis,
                                         @Value("${backup.scheduled.minimum.interval:1800000}") long minScheduleIntervalInMillis,
                                         @Value("${backup.scheduled.maximum.interval:604800000}") long maxScheduleIntervalInMillis,
                                         JobFactory jobFactory,
                                         ManagementEventsService eventsService) {
        super(backupService, backupRepo, backupScheduler, secretKeeper, configService, runtimeConfig, jobPollIntervalInMillis, jobPollTimeoutInMillis, minScheduleIntervalInMillis, maxScheduleIntervalInMillis);
        this.jobFactory = jobFactory;
        this.eventsService = eventsService;
    }


    /**
     * The SystemSession is opened only for the factory call and is closed by try-with-resources
     * even when the factory throws.
     */
    protected ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        try (SystemSession ignored = new SystemSession()) {
            return jobFactory.scheduledBackupJob(backupScheduleSpec);
        }
    }

    @Override
    public void createSchedule(BackupScheduleRequest request) {
        try {
            super.createSchedule(request);
            // A null last argument marks the event as a success; the failure path below passes the
            // caught exception in that slot instead.
            eventsService.postEvent(() -> eventsService.buildBackupScheduleEvent(EventType.createBackupSchedule, request.fileServerUrl, request.intervalInMinutes, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildBackupScheduleEvent(EventType.createBackupSchedule, request.fileServerUrl, request.intervalInMinutes, e));
            // The exception is rethrown unchanged after the failure event is posted, so the base
            // method's error still reaches the caller.
            throw e;
        }
    }

    @Override
    public BackupScheduleInfo editSchedule(BackupScheduleRequest request) {
        try {
            BackupScheduleInfo result = super.editSchedule(request);
            eventsService.postEvent(() -> eventsService.buildBackupScheduleEvent(EventType.editBackupSchedule, request.fileServerUrl, request.intervalInMinutes, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildBackupScheduleEvent(EventType.editBackupSchedule, request.fileServerUrl, request.intervalInMinutes, e));
            throw e;
        }
    }

    @Override
    public void deleteSchedule() {
        try {
            super.deleteSchedule();
            // Deleting has no request, so the event carries null for both the file server URL and
            // the interval.
            eventsService.postEvent(() -> eventsService.buildBackupScheduleEvent(EventType.deleteBackupSchedule, null, null, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildBackupScheduleEvent(EventType.deleteBackupSchedule, null, null, e));
            throw e;
        }
    }

    protected ApiTask<Void> fileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath, boolean isUpload, JobListener<Void> jobListener) {
        // The listener is passed only for uploads; the remote delete job is created without it.
        return isUpload ? jobFactory.fileUploadJob(fileServerSpec, filePath, jobListener) : jobFactory.remoteFileDeleteJob(fileServerSpec, filePath);
    }
}
