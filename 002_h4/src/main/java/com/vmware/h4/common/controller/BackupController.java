/*
 * Exposes REST endpoints to create, list, delete, download and restore backups, and leaves the
 * asynchronous work to subclasses through backupJob, backupRemovalJob and restoreJob. Endpoints
 * that act on an existing backup first resolve it through getBackup, which throws
 * BackupNotFoundException for an unknown id, so no job is started and no file is read for it. A
 * backup can be downloaded directly or in two steps: a cookie is issued for a backup id, then
 * checked against the id in the download path before the archive is streamed. Each download
 * attempt past the lookup posts an event carrying either null or the exception that is rethrown.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingBinary;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.backup.BackupRepo;
import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.exceptions.common.BackupNotFoundException;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "backups")
public abstract class BackupController extends H4BaseController {

    /**
     * Set once by the constructor; they are protected, so subclasses that implement the job
     * methods can reach them.
     */
    protected final DownloadCookieUtil downloadCookieUtil;
    protected final BackupService backupService;
    protected final BackupRepo backupRepo;
    protected final BaseManagementEventsService eventsService;

    public BackupController(DownloadCookieUtil downloadCookieUtil, BackupService backupService, BackupRepo backupRepo,
            BaseManagementEventsService eventsService) {
        this.downloadCookieUtil = downloadCookieUtil;
        this.backupService = backupService;
        this.backupRepo = backupRepo;
        this.eventsService = eventsService;
    }

    /**
     * Creates a backup under a new random UUID by delegating to generateWithId, so the same
     * password check and job start apply.
     */
    @ApiOperation(nickname = "generate-backup",
            value = "${backup.generate.summary}",
            notes = "${backup.generate.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/backups")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<BackupInfo> generate(
            @Validated @RequestBody NewBackupRequest request) {

        return generateWithId(UUID.randomUUID(), request);
    }

    @ApiOperation(nickname = "generate-backup-with-id",
            value = "${backup.generateWithId.summary}",
            notes = "${backup.generateWithId.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/backups/{backupId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<BackupInfo> generateWithId(
            @ApiParam(value = "${backup.backupId}", example = "d5210087-e81e-4cbc-80a2-178f7313a772", required = true)
            @PathVariable UUID backupId,
            @Validated @RequestBody NewBackupRequest request) {

        // The password is checked before backupJob is called, so a rejected password ends the
        // request and no task is created.
        BackupService.validatePasswordComplexity(request.password);
        // Passes false for forReplicator; the scheduled endpoint below runs the same steps but
        // passes true.
        return backupJob(backupId, request.password, false);
    }

    /**
     * Scheduled job to create backup.
     *
     * @param backupId uuid of the backup
     * @param request object with the backup password
     * @return ApiTask with an id to track progress
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/backups/scheduled/{backupId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ApiOperation(value = "Hidden API to be invoked by backup scheduler",
            hidden = true)
    public ApiTask<BackupInfo> generateScheduledWithId(
            @PathVariable UUID backupId,
            @Validated @RequestBody NewBackupRequest request) {

        BackupService.validatePasswordComplexity(request.password);
        return backupJob(backupId, request.password, true);
    }

    /**
     * Starts an asynchronous job to create a backup archive, using the user
     * specified password.
     *
     * @return ApiTask with an id to track progress
     */
    protected abstract ApiTask<BackupInfo> backupJob(UUID id, String password, boolean forReplicator);

    @ApiOperation(nickname = "delete-backup",
            value = "${backup.delete.summary}",
            notes = "${backup.delete.notes}")
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/backups/{backupId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> delete(
            @ApiParam(value = "${backup.backupId}", example = "d5210087-e81e-4cbc-80a2-178f7313a772", required = true)
            @PathVariable UUID backupId) {

        // Resolving the backup first makes an unknown id fail with BackupNotFoundException before
        // any removal task exists; the returned BackupInfo is not used.
        getBackup(backupId);
        return backupRemovalJob(backupId, false);
    }

    /**
     * Implemented by subclasses to start the removal task; delete always passes false for
     * forReplicator.
     */
    protected abstract ApiTask<Void> backupRemovalJob(UUID id, boolean forReplicator);

    @ApiOperation(nickname = "list-backups",
            value = "${backup.list.summary}",
            notes = "${backup.list.notes}")
    @H4RequestMapping(method = RequestMethod.GET, value = "/backups")
    public List<BackupInfo> list() {
        // Returns whatever the repository reports as user-generated backups, with no filtering or
        // paging here.
        return backupRepo.allUserGenerated();
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/backups/cookie/{backupId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public DownloadCookie generateDownloadCookie(
            @ApiParam(value = "${backup.backupId}", example = "d5210087-e81e-4cbc-80a2-178f7313a772", required = true)
            @PathVariable UUID backupId) {

        // to verify the backup is already created
        getBackup(backupId);
        // The cookie is built from backupId.toString(), which is the same string
        // downloadWithCookie later validates against.
        return downloadCookieUtil.generateCookie(backupId.toString());
    }

    @RequestMappingBinary(method = RequestMethod.GET, value = "/backups/cookie/{backupId}")
    public ResponseEntity<FileSystemResource> downloadWithCookie(
            @ApiParam(value = "${backup.backupId}", example = "d5210087-e81e-4cbc-80a2-178f7313a772", required = true)
            @PathVariable UUID backupId,
            @ApiParam(value = "${backup.cookie}", example = "lBvDMttZLLnWVZwC+85ufqiNt4M=")
            @RequestParam String cookie) {

        // The cookie is checked against the id in this request's path before any backup lookup or
        // file access happens.
        downloadCookieUtil.validateCookie(cookie, backupId.toString());

        // Reuses the direct download endpoint, so both routes share the existence check, the
        // headers and the download events.
        return download(backupId);
    }

    /**
     * Download a previously created archive for this backup.
     */
    @ApiOperation(nickname = "download-backup",
            value = "${backup.download.summary}",
            notes = "${backup.download.notes}",
            response = MultipartFile.class,
            extensions = @Extension(properties = @ExtensionProperty(name = "x-vcda-internal", value = "true")))
    @RequestMappingBinary(method = RequestMethod.GET, value = "/backups/{backupId}")
    public ResponseEntity<FileSystemResource> download(
            @ApiParam(value = "${backup.backupId}", example = "d5210087-e81e-4cbc-80a2-178f7313a772", required = true)
            @PathVariable UUID backupId) {
        // The lookup sits outside the try block, so an unknown id throws BackupNotFoundException
        // without posting a download event.
        BackupInfo backupInfo = getBackup(backupId);
        try {
            // Both headers come from overridable methods; by default the type is a versioned
            // octet-stream and the disposition is inline, with a filename based on the backup's
            // generatedOn value.
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Content-Type", downloadContentType());
            responseHeaders.add("Content-Disposition", downloadContentDisposition(backupInfo));

            File payload = backupService.getBackupArchiveFile(backupInfo);
            // The success event is posted only after the archive file has been obtained, and it
            // carries null as the error.
            eventsService.postEvent(() -> eventsService.buildBackupDownloadEvent(backupInfo, null));
            return new ResponseEntity<>(new FileSystemResource(payload), responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildBackupDownloadEvent(backupInfo, e));
            throw e;
        }
    }

    /**
     * The restore password arrives in the Secret header and the archive as the raw request body
     * stream.
     */
    @ApiOperation(value = "Restore - upload archive and trigger restore", hidden = true)
    @H4RequestMapping(method = RequestMethod.POST, value = "/backups/restore")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> restore(
            @RequestHeader("Secret") String password,
            InputStream backup) {

        // A new random id names this upload rather than any existing backup; restoreJob receives
        // only this id and the password.
        String uploadId = UUID.randomUUID().toString();

        // The uploaded archive is saved synchronously under the upload id,
        // then the restore job is started for that upload id.
        backupService.saveBackupArchive(uploadId, backup);
        return restoreJob(uploadId, password);
    }

    /**
     * Implemented by subclasses; restore calls it only after saveBackupArchive has returned for
     * the given upload id.
     */
    protected abstract ApiTask<Void> restoreJob(String uploadId, String password);

    /**
     * Shared lookup for the endpoints that need an existing backup; an empty result becomes
     * BackupNotFoundException carrying the id as a string.
     */
    protected BackupInfo getBackup(UUID backupId) {
        return backupRepo.findById(backupId)
                .orElseThrow(() -> new BackupNotFoundException(backupId.toString()));
    }

    /**
     * Default media type for archive downloads; subclasses may override it.
     */
    protected String downloadContentType() {
        return "application/vnd.vmware.h4-v4.7+octet-stream;charset=UTF-8";
    }

    protected String downloadContentDisposition(BackupInfo backupInfo) {
        // Builds an inline disposition whose filename comes from backupService, based on the
        // backup's generatedOn value.
        return ContentDisposition
                .builder("inline")
                .filename(backupService.getBackupFilenameWithExtension(backupInfo.generatedOn))
                .build()
                .toString();
    }
}
