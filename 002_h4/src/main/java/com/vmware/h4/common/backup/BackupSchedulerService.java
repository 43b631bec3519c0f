/*
 * Manages one recurring backup schedule: it checks create and edit requests, saves the schedule
 * spec through the config service with passwords encrypted, and runs backups on a shared scheduled
 * executor. When the Spring context is refreshed, init rebuilds the schedule from the stored spec.
 * It picks the first delay so that runs stay aligned to the last run time or the start run time,
 * and it runs one extra backup when a slot was missed. Each run is a Work object holding a
 * decrypted copy of the spec, and recurring runs write their start time back into the config so a
 * later restart can realign. The future field holds the current recurring task; startWork
 * overwrites it, so the old task can only be cancelled if stopWork runs first, as editSchedule
 * does. Subclasses supply the actual backup job and the file upload and delete job.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.backup.BackupScheduleInfo;
import com.vmware.h4.common.api.backup.BackupScheduleRequest;
import com.vmware.h4.common.api.backup.FileServerAuthentication;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.backup.TestFileServerRequest;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.exceptions.common.backup.BackupScheduleAlreadyExistsException;
import com.vmware.h4.exceptions.common.backup.BackupScheduleIntervalOutOfRangeException;
import com.vmware.h4.exceptions.common.backup.MissingBackupScheduleException;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class BackupSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(BackupSchedulerService.class);

    /**
     * Each method builds its own SimpleDateFormat from this pattern, so no formatter instance is
     * shared between threads; this matters because SimpleDateFormat is not thread-safe.
     */
    protected static final String LOG_DATE_FMT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Name of the connection-test file. It is created locally under /tmp for upload, and the same
     * name is then passed to the delete job for remote clean-up.
     */
    protected static final String EMPTY_FILE_NAME = "vcda_connection_test";

    protected final BackupService backupService;
    protected final BackupRepo backupRepo;
    protected final ScheduledExecutorService backupScheduler;
    protected final SecretKeeper secretKeeper;
    protected final BaseConfigService configService;
    protected final RuntimeConfigBase runtimeConfig;
    protected final long jobPollIntervalInMillis;
    protected final long jobPollTimeoutInMillis;
    /**
     * Inclusive bounds for an accepted schedule interval. validateIntervalInRange converts the
     * requested minutes to milliseconds before comparing against them.
     */
    protected final long minScheduleIntervalInMillis;
    protected final long maxScheduleIntervalInMillis;

    /**
     * Handle of the current fixed-rate backup task. It is null until the first schedule starts, is
     * replaced by every startWork call, and is cancelled by stopWork.
     */
    protected ScheduledFuture<?> future;

    public BackupSchedulerService (BackupService backupService, BackupRepo backupRepo,
                                   ScheduledExecutorService backupScheduler, SecretKeeper secretKeeper,
                                   BaseConfigService configService, RuntimeConfigBase runtimeConfig,
                                   long jobPollIntervalInMillis, long jobPollTimeoutInMillis,
                                   long minScheduleIntervalInMillis, long maxScheduleIntervalInMillis) {
        this.backupService = backupService;
        this.backupRepo = backupRepo;
        this.backupScheduler = backupScheduler;
        this.secretKeeper = secretKeeper;
        this.configService = configService;
        this.runtimeConfig = runtimeConfig;
        this.jobPollIntervalInMillis = jobPollIntervalInMillis;
        this.jobPollTimeoutInMillis = jobPollTimeoutInMillis;
        this.minScheduleIntervalInMillis = minScheduleIntervalInMillis;
        this.maxScheduleIntervalInMillis = maxScheduleIntervalInMillis;
    }

    /**
     * Runs one backup for a spec whose passwords Work has already decrypted. Recurring runs store
     * the returned task's startTime as lastRunTime.
     */
    protected abstract ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec spec);
    /**
     * Uploads the file when upload is true and deletes it when false. testUpload passes a listener
     * that starts a delete once the upload completes, and passes null for that delete itself.
     */
    protected abstract ApiTask<Void> fileUploadDeleteJob(FileServerSpec fileServerSpec, String fileName, boolean upload,
                                                         JobListener<Void> onCompleteListener);

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();
        SimpleDateFormat logDateFormat = new SimpleDateFormat(LOG_DATE_FMT);

        // Nothing is scheduled when the system is unconfigured or the interval is zero or
        // negative. The positive-interval check also protects the catch-up loops below, which
        // advance by the interval and would never end with zero.
        if (!configService.isConfigured().isConfigured || spec.intervalInMinutes <= 0) {
            // The system has not been configured or the schedule has not been set so do not start any work.
            return;
        }
        long nowInMillis = System.currentTimeMillis();
        // A recorded lastRunTime counts only if it is at or after startRunTime. A run recorded
        // before a newer startRunTime is ignored, and the start time is used in the else branch
        // instead.
        if (spec.lastRunTime != null &&
                (spec.startRunTime == null || spec.lastRunTime >= spec.startRunTime)) {
            long timeLastScheduledBackupStartedInMillis = spec.lastRunTime;
            log.info("Last scheduled backup started on: {}",
                    logDateFormat.format(timeLastScheduledBackupStartedInMillis));
            long backupScheduleIntervalInMillis = TimeUnit.MINUTES.toMillis(spec.intervalInMinutes);
            // We try to pick up from where we left, i.e. continue on a previously started backup schedule.
            if (timeLastScheduledBackupStartedInMillis > nowInMillis) {
                log.warn("Time has been tampered with. Last scheduled backup started in the future.");
                // Steps the future time back by whole intervals so the schedule keeps its
                // alignment. Example: now 10:00, last run 12:30, interval 60 min gives 11:30,
                // 10:30 and finally 9:30.
                timeLastScheduledBackupStartedInMillis = correctLastScheduledBackupStartedInFuture(nowInMillis,
                        timeLastScheduledBackupStartedInMillis, backupScheduleIntervalInMillis);
            }
            // Delay until the slot after the last run. Example: last run 9:30, interval 60 min,
            // now 10:00 gives +30 min; now 11:15 gives -45 min, which means a slot was missed.
            long initialDelayInMillis = timeLastScheduledBackupStartedInMillis
                    + backupScheduleIntervalInMillis
                    - nowInMillis;
            // The catch-up run below is a one-off Work, so it does not overwrite lastRunTime. The
            // stored time stays on the original grid, and the following fixed-rate runs are placed
            // on that grid.
            if (initialDelayInMillis < 0) {
                log.info("A backup was supposed to run at: {} but it wasn't. Running a backup now, even though " +
                        "it is off proper time, to compensate for the missed one. The next backup and all " +
                        "following backups will be on proper time according to the original schedule.",
                        logDateFormat.format(timeLastScheduledBackupStartedInMillis + backupScheduleIntervalInMillis));
                // By setting this flag, we are able to pull the same trick on all subsequent init() calls, without
                // having extra flags or other intricate solutions for this weird case.
                backupScheduler.execute(new Work(spec, true));
                long timeNextBackupShouldBeRunInMillis = timeLastScheduledBackupStartedInMillis;
                // Advances along the original grid to the first slot at or after now. Example:
                // last run 9:30, interval 60 min, now 11:15 steps to 10:30 and then 11:30, giving
                // a 15 min delay; if now lands exactly on a slot, the delay is zero.
                while (timeNextBackupShouldBeRunInMillis < nowInMillis) {
                    timeNextBackupShouldBeRunInMillis += backupScheduleIntervalInMillis;
                }
                long delayUntilNextBackupShouldBeRunInMillis = timeNextBackupShouldBeRunInMillis - nowInMillis;
                log.info("Next backup will be at: {}", logDateFormat.format(timeNextBackupShouldBeRunInMillis));
                // The subsequent executions should stick to the original schedule calculated based on interval and
                // last run time, i.e. the next backup should run immediately after the next performed instead
                // of now + interval.
                startWork(spec, delayUntilNextBackupShouldBeRunInMillis);
            } else {
                log.info("Next backup will be at: {}",
                        logDateFormat.format(timeLastScheduledBackupStartedInMillis + backupScheduleIntervalInMillis));
                // The slot is still ahead, so the first recurring run fires at last run plus
                // interval, and later runs keep the fixed rate from there.
                startWork(spec, initialDelayInMillis);
            }
        } else {
            // If start run time is given and no run is recorded since it, the backup schedule has not been started yet.
            if (spec.startRunTime != null) {
                long backupScheduleIntervalInMillis = TimeUnit.MINUTES.toMillis(spec.intervalInMinutes);
                // The start time has passed with no run since then. A one-off runs now, and
                // recurring runs are aligned to startRunTime plus whole intervals, the same way as
                // in the lastRunTime branch.
                if (nowInMillis > spec.startRunTime) {
                    log.info("A backup was supposed to run at: {} but it wasn't. Running a backup now, even though " +
                            "it is off proper time, to compensate for the missed one. The next backup and all " +
                            "following backups will be on proper time.", logDateFormat.format(spec.startRunTime));
                    backupScheduler.execute(new Work(spec, true));
                    // Example: start 8:00, interval 120 min, now 11:00 steps to 10:00 and then
                    // 12:00, so the first recurring run comes after one hour.
                    long timeNextBackupShouldBeRunInMillis = spec.startRunTime;
                    while (timeNextBackupShouldBeRunInMillis < nowInMillis) {
                        timeNextBackupShouldBeRunInMillis += backupScheduleIntervalInMillis;
                    }
                    long delayUntilNextBackupShouldBeRunInMillis = timeNextBackupShouldBeRunInMillis - nowInMillis;
                    log.info("Next backup will be at: {}", logDateFormat.format(timeNextBackupShouldBeRunInMillis));
                    startWork(spec, delayUntilNextBackupShouldBeRunInMillis);
                } else {
                    // The start time is still in the future, so the new-schedule path waits
                    // exactly until startRunTime.
                    startWork(spec, true);
                }
            } else {
                log.warn("Schedule is configured but there is no recorded lastRunTime or startRunTime. " +
                        "Backups will run on the specified interval as from now.");
                // With neither time set, the new-schedule path gives a zero delay, so the first
                // recurring run fires at once and records lastRunTime.
                startWork(spec, true);
            }
        }
    }

    /**
     * Returns a non-negative delay before the first recurring run. A new schedule waits only for
     * an explicit startRunTime. An existing schedule continues from lastRunTime or startRunTime,
     * using the same precedence as init. Unlike init, a missed slot is clamped to zero, so the run
     * happens now and the fixed rate then counts from now instead of the old grid.
     */
    protected long calculateInitialDelayInMillis(BackupScheduleSpec spec, boolean isNewSchedule) {
        long initialDelayInMillis = 0;
        long nowInMillis = System.currentTimeMillis();
        SimpleDateFormat logDateFormat = new SimpleDateFormat(LOG_DATE_FMT);

        if (isNewSchedule) {
            if (spec.startRunTime != null) {
                // The new start run time is explicitly set by the user.
                initialDelayInMillis = Math.max(spec.startRunTime - nowInMillis, 0);
            }
            // If startRunTime is not explicitly set by the user, the default start run time is now.
        } else {
            // lastRunTime should not be null unless a backup has not been run yet and startRunTime was not set
            if (spec.lastRunTime != null &&
                    (spec.startRunTime == null || spec.lastRunTime >= spec.startRunTime)) {
                // We try to pick up from where we left, i.e. continue on a previously started backup schedule.
                long timeLastScheduledBackupStartedInMillis = spec.lastRunTime;
                log.info("Last scheduled backup started on: {}",
                        logDateFormat.format(timeLastScheduledBackupStartedInMillis));
                long backupScheduleIntervalInMillis = TimeUnit.MINUTES.toMillis(spec.intervalInMinutes);
                if (timeLastScheduledBackupStartedInMillis > nowInMillis) {
                    log.warn("Time has been tampered with. Last scheduled backup started in the future.");
                    timeLastScheduledBackupStartedInMillis = correctLastScheduledBackupStartedInFuture(
                            nowInMillis, timeLastScheduledBackupStartedInMillis, backupScheduleIntervalInMillis);
                }
                // Example: last run 9:30, interval 60 min, now 11:15 gives -45 min, which is
                // clamped to 0.
                initialDelayInMillis = Math.max(timeLastScheduledBackupStartedInMillis
                        + backupScheduleIntervalInMillis
                        - nowInMillis, 0);
            } else {
                // Should not happen ever since the startRunTime should have been set on createSchedule, BUT no one
                // can guarantee that the user has not tampered with the backup store file
                if (spec.startRunTime == null) {
                    log.error("First backup for schedule has not been run yet and there is no specified " +
                              "startRunTime. Cannot calculate when next backup should be.");
                    // Throws rather than guessing a delay, so no recurring task is scheduled in
                    // this case.
                    throw new GenericServerException();
                } else {
                    initialDelayInMillis = Math.max(spec.startRunTime - nowInMillis, 0);
                }
            }
        }
        // The logged time is now plus the returned delay, which is when the executor first fires.
        log.info("Next backup will be at: {}", logDateFormat.format(nowInMillis + initialDelayInMillis));

        return initialDelayInMillis;
    }

    /**
     * Steps the time back by whole intervals until it is strictly before now, and returns it. The
     * result lies in [now - interval, now). It needs a positive interval to end; init checks this
     * before calling.
     */
    protected long correctLastScheduledBackupStartedInFuture(long nowInMillis,
                                                             long timeLastScheduledBackupStartedInMillis,
                                                             long backupScheduleIntervalInMillis) {
        boolean done = false;
        while (!done) {
            timeLastScheduledBackupStartedInMillis -= backupScheduleIntervalInMillis;
            done = nowInMillis > timeLastScheduledBackupStartedInMillis;
        }
        return timeLastScheduledBackupStartedInMillis;
    }

    /**
     * Validation rejects the call when a schedule already exists, so there is no earlier future to
     * cancel. The spec is saved before work starts, and the first delay depends only on
     * startRunTime.
     */
    public void createSchedule(BackupScheduleRequest request) {
        validateCreateScheduleRequest(request);
        BackupScheduleSpec spec = saveBackupScheduleSpec(request);
        startWork(spec, true);
    }

    /**
     * Computes the next on-time run for display from the stored spec. Here lastRunTime must be
     * strictly later than startRunTime to be used, so when they are equal startRunTime is
     * returned. Example: last run 9:30, interval 60 min gives 10:30. Returns null when neither
     * time is set.
     */
    protected Long calculateNextBackupRunTimeField() {
        Long nextBackupRunTime = null;
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();

        // Next backup run time (on time) should be:
        // 1. Pick last run time if it is defined and later than start run time
        if (spec.lastRunTime != null &&
                (spec.startRunTime == null || spec.lastRunTime > spec.startRunTime)) {
            nextBackupRunTime = spec.lastRunTime + TimeUnit.MINUTES.toMillis(spec.intervalInMinutes);
        } else {
            // 2. If lastRunTime not defined or earlier than startRunTime - startRunTime.
            // 3. If there is no start run time - this is illegal, as existence of any schedule
            // should correlate to the existence of a start run time
            if (spec.startRunTime != null) {
                nextBackupRunTime = spec.startRunTime;
            }
        }
        return nextBackupRunTime;
    }

    public BackupScheduleInfo getSchedule() {
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();
        // A blank fileServerUrl is treated as meaning no schedule exists, the same test the create
        // and edit validators use.
        if (StringUtils.isBlank(spec.fileServerUrl)) {
            return null;
        }

        return new BackupScheduleInfo(spec.fileServerUrl, spec.fileServerUsername,
                spec.fileServerAuthentication.toString(), spec.fileServerRetention, spec.intervalInMinutes,
                spec.startRunTime, calculateNextBackupRunTimeField());
    }

    /**
     * Checks the request, clears scheduled archives if needed, saves the merged spec, then cancels
     * and restarts work. stopWork must run before startWork replaces future, or the old task would
     * keep running with no handle left to cancel it.
     */
    public BackupScheduleInfo editSchedule(BackupScheduleRequest request) {
        validateEditScheduleRequest(request);

        // Stale archives should be removed anyways. Their placement (local storage or remote storage) should
        // not matter. Otherwise stale archives would be left if schedule configuration is changed.
        boolean isAddressChanged = request.fileServerUrl != null &&
                !runtimeConfig.getBackupScheduleSpec().fileServerUrl.equals(request.fileServerUrl);
        // Archives are cleared when the address changes or retention is set to zero. The address
        // comparison reads the stored spec before saveBackupScheduleSpec overwrites it.
        if (isAddressChanged || (request.fileServerRetention != null && request.fileServerRetention == 0)) {
            backupRepo.deleteAllScheduled();
        }
        BackupScheduleSpec spec = saveBackupScheduleSpec(request);

        // cancel(false) lets a backup that is already running finish; only later runs are dropped.
        stopWork();
        // Run one backup right away if start run time and/or interval is changed
        if (request.startRunTime != null || request.intervalInMinutes != null) {
            log.info("Running a backup now even though it is off proper time since startRunTime and/or interval is " +
                    "being changed. Next backup will be on proper time.");
            // This one-off uses the spec just saved and does not record lastRunTime.
            backupScheduler.execute(new Work(spec, true));
        }
        // If start run time not specified, the edit comes in middle of schedule with no previous changes of lastRunTime
        // and should calculate delay on last recorded last run time. Otherwise do as if it was a schedule creation.
        startWork(spec, request.startRunTime != null);

        // Built from the saved spec with the same fields getSchedule returns.
        return new BackupScheduleInfo(spec.fileServerUrl, spec.fileServerUsername,
                spec.fileServerAuthentication.toString(), spec.fileServerRetention,
                spec.intervalInMinutes, spec.startRunTime, calculateNextBackupRunTimeField());
    }

    /**
     * Saves the empty spec, removes scheduled archives and cancels recurring work. A backup that
     * is already running is not interrupted, because stopWork cancels with false.
     */
    public void deleteSchedule() {
        configService.saveBackupScheduleSpec(BackupScheduleSpec.EMPTY_SPEC);
        backupRepo.deleteAllScheduled();
        stopWork();
    }

    /**
     * Tests the file server by uploading an empty file with the request's credentials, which are
     * not passed to saveBackupScheduleSpec. When the upload job completes, the listener starts a
     * delete of the test file; only that delete task's id is logged.
     */
    public ApiTask<Void> testUpload(TestFileServerRequest request) {
        validateFileServerUrl(request.fileServerUrl);
        // The protocol is derived after the URL check. Only SFTP passes validateAuthentication;
        // any other protocol ends in GenericServerException.
        Protocol protocol = Protocol.determineProtocol(request.fileServerUrl);
        validateAuthentication(protocol, request.fileServerUsername, request.fileServerPassword, request.fileServerAuthentication);
        // valueOf cannot fail here, because validateAuthentication has already parsed the same
        // upper-cased value.
        FileServerSpec fileServerSpec = new FileServerSpec(request.fileServerUrl, request.fileServerUsername,
                request.fileServerPassword, FileServerAuthentication.valueOf(request.fileServerAuthentication.toUpperCase()));
        Optional<String> emptyFilePath = createEmptyTestFile();
        if (emptyFilePath.isEmpty()) {
            // This happens only if the process doesn't have permission to create files on the file system
            // or there's not enough space to create the file
            log.error("Cannot create empty file for test upload.");
            throw new GenericServerException();
        }
        // The delete is started with no listener and its task is not awaited, so its outcome does
        // not change what testUpload returns.
        JobListener<Void> cleanup = new JobListener<>() {
            @Override
            public void onCompleted(Task<Void> completedTask) {
                ApiTask<Void> deleteTask = fileUploadDeleteJob(fileServerSpec, EMPTY_FILE_NAME, false, null);
                log.debug("Best effort clean-up of the remote storage from the connection test file, task: {}", deleteTask.id);
            }
        };
        // The upload is given the local canonical path, while the delete job is given only
        // EMPTY_FILE_NAME.
        return fileUploadDeleteJob(fileServerSpec, emptyFilePath.get(), true, cleanup);
    }

    /**
     * Returns the canonical path of a fixed file under /tmp. createNewFile returning false because
     * the file already exists is ignored, so a leftover file is reused; only an IOException yields
     * an empty result.
     */
    protected Optional<String> createEmptyTestFile() {
        // Doesn't need to be a time based unique name - a rare case where multiple tests would run simultaneously
        // shouldn't result in failed test.
        File testFile = new File("/tmp/" + EMPTY_FILE_NAME);
        try {
            testFile.createNewFile();
            return Optional.of(testFile.getCanonicalPath());
        } catch (IOException e) {
            log.warn("Failed to create test file.", e);
            return Optional.empty();
        }
    }

    /**
     * Merges the non-null request fields into the stored spec, each with-method returning the
     * updated spec, then saves and returns it. Passwords are encrypted before storing. A blank
     * file server password is stored as an empty string, which Work recognises and does not
     * decrypt. Username and password are replaced only together with the authentication type.
     */
    protected BackupScheduleSpec saveBackupScheduleSpec(BackupScheduleRequest request) {
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();

        if (request.fileServerUrl != null) {
            spec = spec.withFileServerUrl(request.fileServerUrl);
        }
        if (request.fileServerAuthentication != null) {
            String encryptedFileServerPassword = "";
            if (!StringUtils.isBlank(request.fileServerPassword)) {
                encryptedFileServerPassword = secretKeeper.encrypt(request.fileServerPassword);
            }
            spec = spec.withFileServerAuthentication(request.fileServerUsername, encryptedFileServerPassword,
                    FileServerAuthentication.valueOf(request.fileServerAuthentication.toUpperCase()));
        }
        if (request.fileServerRetention != null) {
            spec = spec.withFileServerRetention(request.fileServerRetention);
        }
        if (request.intervalInMinutes != null) {
            spec = spec.withIntervalInMinutes(request.intervalInMinutes);
        }
        if (request.backupArchivePassword != null) {
            String encryptedBackupArchivePassword = secretKeeper.encrypt(request.backupArchivePassword);
            spec = spec.withBackupPassword(encryptedBackupArchivePassword);
        }
        if (request.startRunTime != null) {
            spec = spec.withStartRunTime(request.startRunTime);
        }

        configService.saveBackupScheduleSpec(spec);
        return spec;
    }

    protected void validateFileServerUrl(String fileServerUrl) {
        // Rejects blank URLs and any URL containing '@', which rules out a user-info part;
        // credentials must come through the separate username and password fields.
        if (StringUtils.isBlank(fileServerUrl) || fileServerUrl.contains("@")) {
            throw new BadUserInput("fileServerUrl", fileServerUrl);
        }
    }

    /**
     * Only SFTP is accepted. SFTP_PASSWORD needs a non-blank password, and SFTP_KEY needs the
     * password to be null, so even an empty string fails. Example: SFTP_KEY with password ""
     * throws BadUserInput for fileServerPassword.
     */
    protected void validateAuthentication(Protocol protocol, String fileServerUsername, String fileServerPassword,
                                          String fileServerAuthentication) {
        if (protocol == Protocol.SFTP) {
            if (StringUtils.isBlank(fileServerUsername)) {
                throw new BadUserInput("fileServerUsername", fileServerUsername);
            }
            if (fileServerAuthentication == null) {
                throw new BadUserInput("fileServerAuthentication", fileServerAuthentication);
            }
            FileServerAuthentication fileServerAuth;
            try {
                // The match is case-insensitive, so "sftp_key" parses as SFTP_KEY; unknown names
                // become BadUserInput instead of IllegalArgumentException.
                fileServerAuth = FileServerAuthentication.valueOf(fileServerAuthentication.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new BadUserInput("fileServerAuthentication", fileServerAuthentication);
            }

            // Any other constant of the enum is rejected for SFTP.
            boolean isValidAuthType = fileServerAuth == FileServerAuthentication.SFTP_PASSWORD
                    || fileServerAuth == FileServerAuthentication.SFTP_KEY;
            if (!isValidAuthType) {
                throw new BadUserInput("fileServerAuthentication", fileServerAuthentication);
            }

            boolean isValidPassword = (fileServerAuth == FileServerAuthentication.SFTP_PASSWORD && !StringUtils.isBlank(fileServerPassword))
                    || (fileServerAuth == FileServerAuthentication.SFTP_KEY && fileServerPassword == null);
            if (!isValidPassword) {
                throw new BadUserInput("fileServerPassword", fileServerPassword);
            }
        } else {
            log.error("Unhandled protocol {}", protocol);
            throw new GenericServerException();
        }
    }

    /**
     * Both bounds are inclusive. The exception reports them in whole minutes, dropping any part
     * below a minute. Example: min 60000 ms and max 86400000 ms accept 1 to 1440 minutes.
     */
    protected void validateIntervalInRange(Integer intervalInMinutes) {
        if (intervalInMinutes == null) {
            throw new BadUserInput("intervalInMinutes", "null");
        }
        if (TimeUnit.MINUTES.toMillis(intervalInMinutes) < minScheduleIntervalInMillis ||
                TimeUnit.MINUTES.toMillis(intervalInMinutes) > maxScheduleIntervalInMillis) {
            throw new BackupScheduleIntervalOutOfRangeException(
                    String.valueOf(TimeUnit.MILLISECONDS.toMinutes(minScheduleIntervalInMillis)),
                    String.valueOf(TimeUnit.MILLISECONDS.toMinutes(maxScheduleIntervalInMillis)));
        }
    }

    /**
     * Blank passwords are rejected here before the complexity rules in BackupService are applied.
     */
    protected void validateBackupArchivePassword(String backupArchivePassword) {
        if (StringUtils.isBlank(backupArchivePassword)) {
            throw new BadUserInput("backupArchivePassword", backupArchivePassword);
        }
        BackupService.validatePasswordComplexity(backupArchivePassword);
    }

    /**
     * Requires that no schedule exists, shown by a blank stored URL, and that every mandatory
     * field is valid: URL, authentication, interval and archive password. Retention is optional
     * but must not be negative, and startRunTime, if given, must not be in the past.
     */
    protected void validateCreateScheduleRequest(BackupScheduleRequest request) {
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();
        if (StringUtils.isNotBlank(spec.fileServerUrl)) {
            throw new BackupScheduleAlreadyExistsException();
        }
        validateFileServerUrl(request.fileServerUrl);
        Protocol protocol = Protocol.determineProtocol(request.fileServerUrl);
        validateAuthentication(protocol, request.fileServerUsername, request.fileServerPassword,
                request.fileServerAuthentication);
        validateIntervalInRange(request.intervalInMinutes);
        validateBackupArchivePassword(request.backupArchivePassword);
        if (request.fileServerRetention != null && request.fileServerRetention < 0) {
            throw new BadUserInput("fileServerRetention", String.valueOf(request.fileServerRetention));
        }
        if (request.startRunTime != null && request.startRunTime < System.currentTimeMillis()) {
            throw new BadUserInput("startRunTime", request.startRunTime.toString());
        }
    }

    /**
     * Every field is optional, and only those present are checked. The protocol comes from the new
     * URL if one is given, otherwise from the stored URL, so credentials are checked against the
     * server that will actually be used.
     */
    protected void validateEditScheduleRequest(BackupScheduleRequest request) {
        BackupScheduleSpec spec = runtimeConfig.getBackupScheduleSpec();
        if (StringUtils.isBlank(spec.fileServerUrl)) {
            throw new MissingBackupScheduleException();
        }

        Protocol protocol;
        if (request.fileServerUrl != null) {
            protocol = Protocol.determineProtocol(request.fileServerUrl);
            validateFileServerUrl(request.fileServerUrl);
        } else {
            protocol = Protocol.determineProtocol(spec.fileServerUrl);
        }
        // If user wants to switch to SFTP Password authentication and will not change password now or later,
        // they currently cannot use the edit API on the schedule but must delete and re-create it.
        if (request.fileServerAuthentication == null) {
            // The user is not actively choosing a new authentication. Further checks below are superfluous.
            // Changing just the fileServerRetention or scheduleInterval now would yield password fields error
            // if the existing password was with key, and the user is using SFTP_KEY authentication for this schedule
            if (request.fileServerPassword != null || request.fileServerUsername != null) {
                // A username or password without an authentication type is rejected, because
                // saveBackupScheduleSpec applies credentials only inside its authentication branch
                // and would otherwise drop them.
                throw new BadUserInput("fileServerAuthentication", null);
            }
        } else {
            validateAuthentication(protocol, request.fileServerUsername, request.fileServerPassword,
                    request.fileServerAuthentication);
        }
        if (request.intervalInMinutes != null) {
            validateIntervalInRange(request.intervalInMinutes);
        }
        if (request.backupArchivePassword != null) {
            validateBackupArchivePassword(request.backupArchivePassword);
        }
        if (request.fileServerRetention != null && request.fileServerRetention < 0) {
            throw new BadUserInput("fileServerRetention", String.valueOf(request.fileServerRetention));
        }
        // Same rule as on create: a new start time must not be in the past.
        if (request.startRunTime != null && request.startRunTime < System.currentTimeMillis()) {
            throw new BadUserInput("startRunTime", request.startRunTime.toString());
        }
    }

    /**
     * The delay before the first run comes from calculateInitialDelayInMillis; isNewSchedule
     * selects which reference time it uses.
     */
    protected void startWork(BackupScheduleSpec spec, boolean isNewSchedule) {
        startWork(spec, calculateInitialDelayInMillis(spec, isNewSchedule));
    }

    /**
     * At a fixed rate, runs stay on the delay-plus-interval grid however long a backup takes; if
     * one overruns, the next starts late rather than at the same time. The period is the spec
     * interval, and the executor rejects a zero or negative period.
     */
    protected void startWork(BackupScheduleSpec spec, long delayInMillis) {
        future = backupScheduler.scheduleAtFixedRate(new Work(spec, false),
                delayInMillis, TimeUnit.MINUTES.toMillis(spec.intervalInMinutes), TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a running backup complete and drops later runs. The field keeps the
     * cancelled future, so calling this again has no further effect.
     */
    protected void stopWork() {
        if (future != null) {
            future.cancel(false);
        }
    }

    /**
     * Holds a snapshot of the spec with passwords decrypted when it is constructed, so changes
     * saved later do not reach this task; editSchedule restarts work to pick them up.
     */
    protected class Work implements Runnable {
        private final BackupScheduleSpec spec;
        private final boolean isOneOff;

        public Work(BackupScheduleSpec spec, boolean isOneOff) {
            // An empty stored file server password, as saved for blank input, is kept empty rather
            // than decrypted; the archive password is always decrypted.
            this.spec = new BackupScheduleSpec(
                    spec.fileServerUrl,
                    spec.fileServerUsername,
                    spec.fileServerPassword.isEmpty() ? spec.fileServerPassword :
                            secretKeeper.decrypt(spec.fileServerPassword),
                    spec.fileServerAuthentication,
                    spec.fileServerRetention,
                    spec.intervalInMinutes,
                    secretKeeper.decrypt(spec.backupPassword),
                    spec.startRunTime,
                    spec.lastRunTime);
            this.isOneOff = isOneOff;
        }

        @Override
        public void run() {
            // Exceptions are caught because scheduleAtFixedRate suppresses every later run once a
            // run throws, which would silently end the schedule.
            try {
                ApiTask<ScheduledBackupInfo> task = scheduledBackupJob(spec);
                // Even if the task fails for some reason (finish status is FAILED),
                // we should note when the backup job was started
                if (!isOneOff) {
                    // One-off runs skip this so the stored lastRunTime stays on the original grid.
                    configService.updateBackupScheduleSpecLastRunTime(task.startTime);
                }
            } catch (Exception e) {
                log.error("Scheduled backup failed", e);
            }
        }
    }
}
