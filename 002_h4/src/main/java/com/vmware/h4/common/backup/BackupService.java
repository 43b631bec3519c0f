/*
 * Base class for services that back up and restore data by running helper scripts through sudo;
 * subclasses supply the script's service argument, the archive name prefix, the file extension and
 * the thread configurers. generate writes a backup under backupFolder/<backupId>, and
 * getBackupArchiveFile finds that archive again by its hash. A restore first stages an uploaded
 * archive under restoreFolder/<uploadId> with saveBackupArchive, then runs restore on the same
 * upload id. After the Spring context refreshes, finishRestore turns the newest restore folder's
 * marker file into a finished system task and then empties the restore area. Script failures
 * become specific exceptions chosen by exit code, and a static password complexity check is
 * available to callers.
 */
package com.vmware.h4.common.backup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.job.JobExecutionPumpThread;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.job.jpa.TaskEntityBase;
import com.vmware.h4.exceptions.common.FailedToDeleteBackupException;
import com.vmware.h4.exceptions.common.FailedToGenerateBackupException;
import com.vmware.h4.exceptions.common.InsufficientDiskSpaceException;
import com.vmware.h4.exceptions.common.backup.ApplianceRoleMismatchException;
import com.vmware.h4.exceptions.common.backup.ApplianceVersionMismatchException;
import com.vmware.h4.exceptions.common.backup.BackupArchiveNotFoundException;
import com.vmware.h4.exceptions.common.backup.BackupIntegrityCheckException;
import com.vmware.h4.exceptions.common.backup.FailedToDecryptBackupException;
import com.vmware.h4.exceptions.common.backup.FailedToRestoreBackupException;
import com.vmware.h4.exceptions.common.backup.FailedToUploadBackupArchiveException;
import com.vmware.h4.exceptions.common.backup.PasswordCapitalLetterException;
import com.vmware.h4.exceptions.common.backup.PasswordDigitException;
import com.vmware.h4.exceptions.common.backup.PasswordLengthException;
import com.vmware.h4.exceptions.common.backup.PasswordLowerCaseLetterException;
import com.vmware.h4.exceptions.common.backup.PasswordSpecialSymbolException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.spring.security.RandomUtil;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.util.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class BackupService {
    private static final Logger log = LoggerFactory.getLogger(BackupService.class);
    /**
     * Static, so every subclass instance in the JVM shares it: only the first BackupService to
     * handle a context refresh finishes the restore, and later refreshes do nothing.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    protected static final String ERROR_MARKER_FILENAME = "restore_error";
    protected static final String SUCCESS_MARKER_FILENAME = "restore_success";
    protected static final String UNCRYPTED_BACKUP_FILE_EXTENSION = ".tar.bz2";
    protected static final String ENCRYPTED_BACKUP_FILE_EXTENSION = ".tar.bz2.enc";
    protected static final String SUDO = "/usr/bin/sudo";
    protected static final String BACKUP_SCRIPT = "/opt/vmware/h4/bin/backup.py";
    protected static final String BACKUP_SCRIPT_TRIM_OUTPUT_FLAG = "--trim-output";
    protected static final String RESTORE_SCRIPT = "/opt/vmware/h4/bin/restore.py";

    protected static final String DATE_FORMAT = "yyyyMMdd-HHmmssz";
    /**
     * Gives names of the form <prefix>-backup-<productVersion>-<instance UUID>-<timestamp>, with
     * the timestamp written in DATE_FORMAT in the JVM's default time zone; generate passes this
     * name to the backup script without an extension.
     */
    protected static final String FILENAME_FORMAT = "%s-backup-%s-%s-%s";

    /**
     * Passed unchanged to Subprocess.exec for both backup and restore script runs.
     */
    protected final long timeout;

    protected final String backupFolder;

    protected final String restoreFolder;

    protected final RandomUtil randomUtil;

    protected final TaskRepo taskRepo;

    protected final RuntimeConfigBase runtimeConfigBase;

    protected final HashUtil hashUtil;

    /**
     * When true, generate appends --trim-output to the backup script command.
     */
    protected final boolean trimBackupScriptLogOutput;

    public BackupService(RandomUtil randomUtil, TaskRepo taskRepo,
                         String backupFolder, String restoreFolder, long timeout, RuntimeConfigBase runtimeConfigBase, HashUtil hashUtil, boolean trimBackupScriptLogOutput) {
        this.randomUtil = randomUtil;
        this.taskRepo = taskRepo;
        this.backupFolder = backupFolder;
        this.restoreFolder = restoreFolder;
        this.timeout = timeout;
        this.runtimeConfigBase = runtimeConfigBase;
        this.hashUtil = hashUtil;
        this.trimBackupScriptLogOutput = trimBackupScriptLogOutput;
    }

    /**
     * Runs on every ContextRefreshedEvent but acts only once per JVM. A result task is recorded
     * only when the newest restore folder holds exactly one of the two marker files; a folder with
     * neither file or both files is skipped. The whole restore area is emptied afterwards in every
     * case, so the outcome can be recorded only on this first pass.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void finishRestore() {
        if (initialized.compareAndSet(false, true)) {
            File latestRestoreFolder = findLatestRestoreFolder();
            if (latestRestoreFolder != null) {
                String[] latestRestoreFolderFiles =
                        latestRestoreFolder.list((dir, name) -> ERROR_MARKER_FILENAME.equals(name) ||
                                SUCCESS_MARKER_FILENAME.equals(name));
                if (latestRestoreFolderFiles != null && latestRestoreFolderFiles.length == 1) {
                    boolean isRestoreSuccessful = SUCCESS_MARKER_FILENAME.equals(latestRestoreFolderFiles[0]);
                    if (isRestoreSuccessful) {
                        log.info("The restore was successful.");
                    } else {
                        log.error("The restore was NOT successful.");
                    }
                    // The folder's name serves as the upload id in the task's workflow info.
                    craftRestoreResultTask(latestRestoreFolder.getName(), isRestoreSuccessful);
                }
            }
            cleanupRestoreFolder();
        }
    }

    /**
     * Returns the most recently modified subdirectory of restoreFolder. Returns null when the base
     * folder is missing, unreadable or empty, or holds only plain files. When two folders have the
     * same timestamp, the comparator returns 0 and either folder may be chosen.
     */
    protected File findLatestRestoreFolder() {
        File restoreBaseFolder = new File(restoreFolder);
        File[] baseFolderFiles = restoreBaseFolder.listFiles();
        if (baseFolderFiles == null || baseFolderFiles.length == 0) {
            return null;
        }
        return Arrays.stream(baseFolderFiles).filter(f -> f.isDirectory())
                .max((f1, f2) -> {
                    long f1LastMod = f1.lastModified();
                    long f2LastMod = f2.lastModified();
                    if (f1LastMod > f2LastMod) {
                        return 1;
                    } else if (f1LastMod == f2LastMod) {
                        return 0;
                    } else {
                        return -1;
                    }
                }).orElse(null);
    }

    /**
     * A delete failure is logged as a warning and not rethrown, so callers such as the failure
     * path of saveBackupArchive can still throw their own error.
     */
    public void deleteRestoreFolder(String uploadId) {
        File folder = getRestoreFolder(uploadId);
        try {
            FileUtils.deleteDirectory(folder);
        } catch (Exception e) {
            log.warn("Failed to delete folder for {}", folder.getAbsolutePath(), e);
        }
    }

    /**
     * Deletes everything inside restoreFolder but keeps the folder itself; any failure, such as a
     * missing folder, is only logged.
     */
    protected void cleanupRestoreFolder() {
        try {
            FileUtils.cleanDirectory(new File(restoreFolder));
        } catch (Exception e) {
            log.warn("Failed to clean restore files!", e);
        }
    }

    /**
     * Saves a task that is already finished, owned by __system, with workflow
     * restore/backup/<uploadId>, so a restore's result shows up as a task. On failure, the task's
     * error is a FailedToRestoreBackupException written out as JSON. If that serialization fails,
     * the task is still saved as FAILED, with a null error.
     */
    protected void craftRestoreResultTask(String uploadId, boolean isSuccess) {
        TaskEntityBase task = taskRepo.newTaskEntity();

        taskRepo.initNewTask(task, "__system",
                new WorkflowInfo("restore", "backup", uploadId));

        if (!isSuccess) {
            String error = null;
            try {
                error = new ObjectMapper().writeValueAsString(new FailedToRestoreBackupException());
            } catch (JsonProcessingException e) {
                log.error("Failed to serialize error", e);
            }
            task.setError(error);
        }

        task.setState(isSuccess ? Task.State.SUCCEEDED : Task.State.FAILED);
        task.setCompletionTime(new Date());
        taskRepo.save(task);
    }

    /**
     * These configurers are initialized afresh for each script run and handed to the output pump
     * threads of generate and restore.
     */
    public abstract List<Class<? extends ThreadConfigurer<?>>> threadConfigurers();

    /**
     * Runs the backup script with sudo. Its arguments are the service argument, the target folder
     * backupFolder/<backupId>, the archive name without extension built from generatedOn, and
     * optionally --trim-output. The password goes to Subprocess.exec, and both output streams are
     * pumped into the job execution. Exit code 2 becomes InsufficientDiskSpaceException; any other
     * bad exit code, or an I/O error, becomes FailedToGenerateBackupException.
     */
    public <R> void generate(JobExecution<R> jobExecution, UUID backupId, String password, long generatedOn) {
        log.debug("Generating backup {}", backupId);
        List<String> cmd = new ArrayList<>();
        cmd.add(SUDO);
        cmd.add(BACKUP_SCRIPT);
        cmd.add(getBackupScriptServiceArgument());
        cmd.add(getBackupFolder(backupId).getPath());
        cmd.add(getBackupFilenameWithoutExtension(generatedOn));
        if (trimBackupScriptLogOutput) {
            cmd.add(BACKUP_SCRIPT_TRIM_OUTPUT_FLAG);
        }

        List<ThreadConfigurer<?>> threadConfigurers = ThreadConfigurer.initializeAll(threadConfigurers());
        try {
            ShellResult result = Subprocess.exec(0,
                    timeout, password, null, (in, out) -> new JobExecutionPumpThread<>(
                            in, out, jobExecution, threadConfigurers, true), (in, out) -> new JobExecutionPumpThread<>(
                            in, out, jobExecution, threadConfigurers, true), cmd.toArray(new String[0]));
            // Output is logged only when it is not blank; stderr from a run that succeeded is
            // logged as a warning but does not fail the backup.
            if (!"".equals(result.getStdout().trim())) {
                log.debug("backup.py stdout: {}", result.getStdout());
            }

            if (!"".equals(result.getStderr().trim())) {
                log.warn("backup.py stderr: {}", result.getStderr());
            }
        } catch (BadExitCodeException e) {
            log.error("Unable to generate backup.");
            log.debug("Exit code = {}", e.shellResult.getExitCode());
            log.debug("stdout = {} ", e.shellResult.getStdout());
            log.debug("stderr = {} ", e.shellResult.getStderr());

            // exit code 2: not enough disk space for the backup
            if (e.shellResult.getExitCode() == 2) {
                throw new InsufficientDiskSpaceException();
            }

            throw new FailedToGenerateBackupException(e);
        } catch (IOException e) {
            throw new FailedToGenerateBackupException(e);
        }
    }

    /**
     * Removes the whole backupFolder/<backupId> tree, including dependent backup subfolders;
     * commons-io treats a missing directory as nothing to do, and an I/O failure becomes
     * FailedToDeleteBackupException.
     */
    public void deleteBackup(UUID backupId) {
        File dir = getBackupFolder(backupId);
        try {
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            throw new FailedToDeleteBackupException(e);
        }
    }

    /**
     * Streams the whole file through SHA-512 and formats the digest with the HashUtil passed in,
     * not the field; if the file cannot be read, the failure is logged and rethrown as an
     * unchecked RuntimeException.
     */
    public String sha(File file, HashUtil hashUtil) {
        try (InputStream is = Files.newInputStream(file.toPath())) {
            return hashUtil.formatHash("SHA-512", DigestUtils.sha512(is));
        } catch (IOException e) {
            log.error("Could not compute SHA for: " + file.getAbsolutePath());
            throw new RuntimeException(e);
        }
    }

    protected String productVersion() {return "4.7.5.5473665";}

    /**
     * The instance UUID from the runtime config makes up the third part of the archive name.
     */
    protected String identifier() {
        return runtimeConfigBase.instanceUuid().toString();
    }

    public String getBackupFilenameWithoutExtension(long generatedOn) {
        return String.format(FILENAME_FORMAT, getBackupArchiveNamePrefix(), productVersion(), identifier(),
                new SimpleDateFormat(DATE_FORMAT).format(generatedOn));
    }

    /**
     * The suffix comes from the subclass's backupFileExtension, so it can differ from the two
     * extension constants declared here.
     */
    public String getBackupFilenameWithExtension(long generatedOn) {
        return getBackupFilenameWithoutExtension(generatedOn) + backupFileExtension();
    }

    /**
     * Joins backupFolder/<backupId> with the full archive name; passing the same generatedOn that
     * was given to generate gives the same file name, as long as the default time zone is
     * unchanged.
     */
    public File getBackupPath(UUID backupId, long generatedOn) {
        File dir = getBackupFolder(backupId);

        return new File(dir, getBackupFilenameWithExtension(generatedOn));
    }

    /**
     * Finds the archive by content, not by name. Each file in the backup folder that ends with the
     * subclass extension is hashed, and the first whose hash equals backupInfo.hash is returned.
     * An empty or unreadable folder, or one with no matching hash, throws
     * BackupArchiveNotFoundException with the backup id. Every candidate is read in full, so the
     * cost grows with archive size.
     */
    public File getBackupArchiveFile(BackupInfo backupInfo) {
        File[] backupDirFiles = getBackupFolder(backupInfo.id).listFiles((dir, name) ->
            name.endsWith(backupFileExtension()));
        if (backupDirFiles == null || backupDirFiles.length < 1) {
            throw new BackupArchiveNotFoundException(backupInfo.id.toString());
        }
        Optional<File> backupArchive = Arrays.stream(backupDirFiles).filter(f -> backupInfo.hash.equals(sha(f, hashUtil))).findFirst();
        return backupArchive.orElseThrow(() -> new BackupArchiveNotFoundException(backupInfo.id.toString()));
    }

    /**
     * Services implement this method to provide their own backup file extension.
     *
     * @return the backup file extension
     */
    public abstract String backupFileExtension();

    public File getBackupFolder(UUID backupId) {
        return new File(backupFolder, backupId.toString());
    }

    /**
     * Used for services whose backup depends upon other services.
     */
    public File getDependentBackupFolder(UUID backupId, String name) {
        // Creates backupFolder/<backupId>/<name> along with its parents. mkdirs returns false when
        // the directory already exists, so this must be called only once for each backup and name;
        // otherwise a GenericServerException is thrown.
        File dir = new File(getBackupFolder(backupId), name);
        try {
            if (!dir.mkdirs()) {
                throw new IOException("Directory " + dir + " not created successfully");
            }
            return dir;
        } catch (IOException e) {
            throw new GenericServerException(e);
        }
    }

    /**
     * Builds <folder>/<service name in lower case>-<backupId><suffix><extension>. The extension is
     * .tar.bz2.enc when encrypted and .tar.bz2 otherwise, and a null, empty or whitespace-only
     * suffix is left out. For example, an encrypted archive with the suffix -part1 gets a name
     * ending in -<backupId>-part1.tar.bz2.enc.
     */
    public File pathToDownloadedDependentBackup(File folder, ServiceType service, UUID backupId, String suffixBeforeExtension,
                                                boolean isEncrypted) {
        String extension = isEncrypted ? ENCRYPTED_BACKUP_FILE_EXTENSION : UNCRYPTED_BACKUP_FILE_EXTENSION;
        String filename = service.name().toLowerCase() + "-" + backupId;
        if (!StringUtils.isBlank(suffixBeforeExtension)) {
            filename += suffixBeforeExtension;
        }
        filename += extension;
        return new File(folder, filename);
    }

    /**
     * This overload also creates the service's dependent folder, so it has the same rule: the
     * folder must not exist yet.
     */
    public File pathToDownloadedDependentBackup(ServiceType service, UUID backupId, String suffixBeforeExtension,
                                                boolean isEncrypted) {
        File folder = getDependentBackupFolder(backupId, service.name().toLowerCase());
        return pathToDownloadedDependentBackup(folder, service, backupId, suffixBeforeExtension, isEncrypted);
    }

    /**
     * Stages an uploaded archive at restoreFolder/<uploadId>/<prefix>-backup.tar.bz2.enc, the path
     * that restore later reads, so this must run first with the same upload id. The upload folder
     * must not exist yet. On any failure the whole upload folder is removed and
     * FailedToUploadBackupArchiveException is thrown. The input stream is closed here only after a
     * full copy.
     */
    public void saveBackupArchive(String uploadId, InputStream archive) {
        try {
            createRestoreFolder(uploadId);
            try (FileOutputStream fos = new FileOutputStream(getBackupArchivePath(uploadId))) {
                IOUtils.copy(archive, fos);
                archive.close();
            }
        } catch (Exception e) {
            deleteRestoreFolder(uploadId);
            log.error("Failed to save backup archive with upload id {}", uploadId, e);
            throw new FailedToUploadBackupArchiveException();
        }
    }

    /**
     * Throws a RuntimeException wrapping an IOException when the folder cannot be created or
     * already exists, because mkdirs returns false in both cases.
     */
    public void createRestoreFolder(String uploadId) {
        File restoreDir = getRestoreFolder(uploadId);
        try {
            if (!restoreDir.mkdirs()) {
                log.error("Failed to create restore folder for restore id {}", uploadId);
                throw new IOException("Directory " + restoreDir.getCanonicalPath() + " not created successfully");
            }
        } catch (IOException e) {
            log.error("An error occurred while creating restore folder for restore id {}", uploadId);
            throw new RuntimeException(e);
        }
    }

    public File getRestoreFolder(String uploadId) {
        return new File(restoreFolder, uploadId);
    }

    /**
     * Always uses the encrypted extension, whatever backupFileExtension returns.
     */
    protected File getBackupArchivePath(String uploadId) {
        return new File(getRestoreFolder(uploadId), getBackupArchiveNamePrefix() + "-backup"
                + ENCRYPTED_BACKUP_FILE_EXTENSION);
    }

    /**
     * Runs the restore script with sudo on the archive that saveBackupArchive staged for this
     * upload id. The password goes to Subprocess.exec, and output is pumped into the job
     * execution. Exit codes map to errors: 2 is a decrypt failure, 3 an integrity check failure, 4
     * an appliance version mismatch and 5 an appliance role mismatch. Any other code, or an I/O
     * error (including one from resolving the canonical path), becomes a generic restore failure.
     */
    public <R> void restore(JobExecution<R> jobExecution, String uploadId, String password) {
        log.info("Restoring from backup..");
        List<ThreadConfigurer<?>> threadConfigurers = ThreadConfigurer.initializeAll(threadConfigurers());
        try {
            ShellResult result = Subprocess.exec(0,
                    timeout, password, null, (in, out) -> new JobExecutionPumpThread<>(
                            in, out, jobExecution, threadConfigurers), (in, out) -> new JobExecutionPumpThread<>(
                            in, out, jobExecution, threadConfigurers), new String[]{SUDO, RESTORE_SCRIPT,
                                    getBackupScriptServiceArgument(), getBackupArchivePath(uploadId).getCanonicalPath()});

            if (!"".equals(result.getStdout().trim())) {
                log.debug("restore.py stdout: {}", result.getStdout());
            }

            if (!"".equals(result.getStderr().trim())) {
                log.warn("restore.py stderr: {}", result.getStderr());
            }
        } catch (BadExitCodeException e) {
            log.error("Unable to restore from backup.");
            log.debug("Exit code = {}", e.shellResult.getExitCode());
            log.debug("stdout = {} ", e.shellResult.getStdout());
            log.debug("stderr = {} ", e.shellResult.getStderr());

            // map restore script exit codes to specific errors
            switch (e.shellResult.getExitCode()) {
                case 2:
                    throw new FailedToDecryptBackupException();
                case 3:
                    throw new BackupIntegrityCheckException();
                case 4:
                    throw new ApplianceVersionMismatchException();
                case 5:
                    throw new ApplianceRoleMismatchException();
                default:
                    throw new FailedToRestoreBackupException(e);
            }
        } catch (IOException e) {
            throw new FailedToRestoreBackupException(e);
        }
    }

    /**
     * Argument which will be passed as first parameter to backup.py or restore.py for service identification
     *
     * @return the service argument
     */
    protected abstract String getBackupScriptServiceArgument();

    /**
     * This prefix is used both in generated backup file names and in the name of the staged
     * restore archive.
     */
    public abstract String getBackupArchiveNamePrefix();

    protected static final int MIN_PASSWORD_LENGHT = 8;
    /**
     * The special-symbol check places this list between \Q and \E, so its characters are quoted
     * instead of being read as regex syntax.
     */
    protected static final String SPECIAL_SYMBOLS = "!@#\\$%\\^&`~*()-_=+{}[];:'\"\\/|,.<>";

    /**
     * Strips surrounding whitespace, then checks in order: a length of at least 8, an uppercase
     * ASCII letter, a lowercase ASCII letter, a digit and a listed symbol. The first rule that
     * fails decides which exception is thrown. For example, " Abc1!xyz " strips to 8 characters
     * and passes, while "abc1!xyz" fails with PasswordCapitalLetterException. Only the local copy
     * is stripped.
     */
    public static void validatePasswordComplexity(String password) {
        password = password.strip();

        if (StringUtils.isBlank(password) || password.length() < MIN_PASSWORD_LENGHT) {
            throw new PasswordLengthException();
        }

        if (!password.matches(".*[A-Z]+.*")) {
            throw new PasswordCapitalLetterException();
        }

        if (!password.matches(".*[a-z]+.*")) {
            throw new PasswordLowerCaseLetterException();
        }

        if (!password.matches(".*[0-9]+.*")) {
            throw new PasswordDigitException();
        }

        if (!password.matches(".*[\\Q" + SPECIAL_SYMBOLS + "\\E]+.*")) {
            throw new PasswordSpecialSymbolException();
        }
    }
}
