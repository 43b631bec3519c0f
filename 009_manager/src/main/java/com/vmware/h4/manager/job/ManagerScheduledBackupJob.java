/*
 * Supplies the manager's parts of a scheduled backup: each factory method creates its job through
 * jobFactory, and the scheduler and thread configurer lists come from the manager's config.
 * Backups and removals created here are always marked private, and backups are always marked
 * scheduled.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.ScheduledBackupJob;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.ThreadConfig;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ManagerScheduledBackupJob extends ScheduledBackupJob {
	protected @Autowired JobFactory jobFactory;
	protected @Autowired @Qualifier("h4Scheduler") ScheduledExecutorService h4Scheduler;

	public ManagerScheduledBackupJob(BackupScheduleSpec spec) {
		super(spec);
	}

	@Override
	protected BackupJob mkBackupJob(UUID backupId) {
		// Uses the password from the schedule spec, so every backup this schedule creates gets
		// that same password.
		return jobFactory.mkBackupJob(backupId, backupScheduleSpec.backupPassword, /*isScheduled*/true, /*isPrivate*/true);
	}

	@Override
	protected BackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean keepDbRecord) {
		return jobFactory.mkBackupRemovalJob(backupId, /*isPrivate*/true, keepDbRecord);
	}

	@Override
	protected FileUploadDeleteJob mkUploadJob(FileServerSpec fileServerSpec, String filePath, String resourceId) {
		// Upload and delete differ only in the isUpload flag; the last argument is true for both.
		return jobFactory.mkFileUploadDeleteJob(fileServerSpec, filePath, resourceId, /*isUpload*/true, true);
	}

	@Override
	protected FileUploadDeleteJob mkDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId) {
		return jobFactory.mkFileUploadDeleteJob(fileServerSpec, filePath, resourceId, /*isUpload*/false, true);
	}

	/**
	 * Child jobs get the fork configurers and the parent gets the plain thread configurers, the
	 * same pairing as in the recovery plan base job.
	 */
	@Override
	protected List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
		return ThreadConfig.FORK_THREAD_CONFIGURERS;
	}

	@Override
	protected List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers() {
		return ThreadConfig.THREAD_CONFIGURERS;
	}

	/**
	 * Scheduled runs use the shared h4Scheduler executor, the same one the recovery plan jobs use.
	 */
	@Override
	protected ScheduledExecutorService scheduler() {
		return h4Scheduler;
	}
}
