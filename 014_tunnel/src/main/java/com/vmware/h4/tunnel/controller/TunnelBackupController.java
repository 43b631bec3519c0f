/*
 * Connects the tunnel's JobFactory to the shared backup controller. Three protected methods turn
 * backup, backup removal and restore requests into jobs from the factory.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.common.controller.BackupController;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.tunnel.config.JobFactory;
import com.vmware.h4.tunnel.service.EventsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelBackupController extends BackupController {
    protected final JobFactory jobFactory;

    public TunnelBackupController(DownloadCookieUtil downloadCookieUtil, BackupService backupService,
                                 BackupRepo backupRepo, EventsService eventsService, JobFactory jobFactory) {
        super(downloadCookieUtil, backupService, backupRepo,eventsService);
        this.jobFactory = jobFactory;
    }

    /**
     * The factory's last argument is false for every backup created here.
     */
    protected ApiTask<BackupInfo> backupJob(UUID backupId, String password, boolean isScheduled) {
        return jobFactory.backupJob(backupId, password, isScheduled, false);
    }

    /**
     * The factory receives false for both of its flag arguments.
     */
    protected ApiTask<Void> backupRemovalJob(UUID backupId, boolean isPrivate) {
        return jobFactory.backupRemovalJob(backupId, false, false);
    }

    /**
     * The restore job is created from the upload id and password alone.
     */
    protected ApiTask<Void> restoreJob(String uploadId, String password) {
        return jobFactory.restoreJob(uploadId, password);
    }
}
