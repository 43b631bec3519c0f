/*
 * Checks the two guards that BackupJob.onLock applies before a backup starts: the quota on
 * user-triggered backups and the required share of free disk space. An anonymous subclass turns
 * gatherDependentBackups and executeBackupRemovalJob into no-ops, so only the guards run.
 */
package com.vmware.h4.common.backup;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.exceptions.common.BackupQuotaExceededException;
import com.vmware.h4.exceptions.common.InsufficientDiskSpaceException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.common.api.backup.BackupInfo;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class BackupJobTest {

    /**
     * userBackups becomes the mocked countTriggeredByUser result and disk becomes the mocked
     * checkDiskUsage result, checked against a quota of 24 and a 35 percent free space floor.
     */
    private static BackupJob job(boolean scheduled, long userBackups, DiskUsage disk) {
        BackupJob job = new BackupJob(UUID.randomUUID(), "secret", scheduled, false) {
            @Override
            protected void gatherDependentBackups(JobExecution<BackupInfo> jobExecution) {
            }

            @Override
            protected void executeBackupRemovalJob() {
            }
        };
        job.backupRepo = mock(BackupRepo.class);
        when(job.backupRepo.countTriggeredByUser()).thenReturn(userBackups);
        job.diagnosticsService = mock(BaseDiagnosticsService.class);
        when(job.diagnosticsService.checkDiskUsage()).thenReturn(disk);
        job.backupQuota = 24;
        job.requiredFreeSpacePercent = 35;
        return job;
    }

    @Test
    void manualBackupIsRefusedOnceTheQuotaOfUserBackupsIsReached() {
        DiskUsage plenty = new DiskUsage(100, 90, 90);

        // 24 equals the quota, so reaching it is already refused. The following case with 23
        // passes the quota and fails only because its 34 values sit under the 35 floor.
        assertThatThrownBy(() -> job(false, 24, plenty).onLock(null))
                .isInstanceOf(BackupQuotaExceededException.class);
        // below the quota the job goes on to the disk space check
        assertThatThrownBy(() -> job(false, 23, new DiskUsage(100, 34, 34)).onLock(null))
                .isInstanceOf(InsufficientDiskSpaceException.class);
    }

    @Test
    void scheduledBackupsDoNotCountAgainstTheQuota() {
        // 100 user backups are far over the quota of 24, yet the failure comes from the disk
        // check, so a scheduled job skips the quota check.
        assertThatThrownBy(() -> job(true, 100, new DiskUsage(100, 10, 10)).onLock(null))
                .isInstanceOf(InsufficientDiskSpaceException.class);
    }
}
