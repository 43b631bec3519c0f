/*
 * Adapts the shared backup scheduler to the replicator by giving it the replicator's JobFactory.
 * The base class receives the backup service, repository, executor, secret keeper, config services
 * and the poll and interval limits. The two protected hooks here build the scheduled-backup task
 * and the file upload or remote delete task from that factory. No state is kept beyond the
 * injected factory.
 */
package com.vmware.h4.replicator.backup;

import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.BackupSchedulerService;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.task.rest.model.ApiTask;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ReplicatorBackupSchedulerService extends BackupSchedulerService {

   protected final JobFactory jobFactory;

   /**
    * Property defaults are in milliseconds. Polling runs every 30000 ms (30 s) and times out after
    * 1800000 ms (30 min). A schedule interval must lie between 1800000 ms (30 min) and 604800000
    * ms (7 days).
    */
   public ReplicatorBackupSchedulerService(ReplicatorBackupService backupService, BackupRepo backupRepo,
                                           ScheduledExecutorService backupScheduler, SecretKeeper secretKeeper,
                                           BaseConfigService configService,
                                           RuntimeConfigBase runtimeConfig,
                                           @Value("${backup.scheduled.job.poll.interval:30000}") long jobPollIntervalInMillis,
                                           @Value("${backup.scheduled.job.poll.timeout:1800000}") long jobPollTimeoutInMillis,
                                           @Value("${backup.scheduled.minimum.interval:1800000}") long minScheduleIntervalInMillis,
                                           @Value("${backup.scheduled.maximum.interval:604800000}") long maxScheduleIntervalInMillis,
                                           JobFactory jobFactory) {
      super(backupService, backupRepo, backupScheduler, secretKeeper, configService,
              runtimeConfig, jobPollIntervalInMillis, jobPollTimeoutInMillis,
              minScheduleIntervalInMillis, maxScheduleIntervalInMillis);
      this.jobFactory = jobFactory;
   }

   protected ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
      // The factory call runs while a SystemSession is open. Try-with-resources closes that
      // session as soon as the task is returned or an exception escapes.
      try (SystemSession unused = new SystemSession()) {
         return jobFactory.scheduledBackupJob(backupScheduleSpec);
      }
   }

   protected ApiTask<Void> fileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath,
         boolean isUpload, JobListener<Void> jobListener) {
      // The upload job receives the caller's listener, but the remote delete job does not, so
      // jobListener is ignored when isUpload is false.
      return isUpload ? jobFactory.fileUploadJob(fileServerSpec, filePath, jobListener)
           : jobFactory.remoteFileDeleteJob(fileServerSpec, filePath);
   }
}
