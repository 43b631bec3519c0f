package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.RequestMappingBinary;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.exceptions.common.SupportBundleNotFoundException;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Abstract: subclasses supply bundleFilePrefix and the generation and removal jobs.
 */
@Api(tags = "diagnostics")
public abstract class SupportBundleController extends H4BaseController {

    /**
     * The pattern has no spaces or colons: date and time are joined by an underscore, and the zone
     * abbreviation comes last.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss_z";

    /**
     * The arguments are bundleFilePrefix, instance UUID and generation date, giving
     * "<prefix>-bundle-<uuid>-<date>.tar.bz2".
     */
    protected static final String CONTENT_DISPOSITION_FILENAME_FORMAT ="%s-bundle-%s-%s.tar.bz2";

    protected final SupportBundleRepo supportBundleRepo;
    protected final SupportBundleService supportBundleService;
    protected final RuntimeConfigBase runtimeConfig;
    protected final H4SecurityHolder securityHolder;
    protected final DownloadCookieUtil downloadCookieUtil;
    protected final BaseManagementEventsService eventsService;

    /** Prefix of filename that is used for generated bundle. */
    protected final String bundleFilePrefix;

    public SupportBundleController(SupportBundleRepo supportBundleRepo,
        SupportBundleService supportBundleService, RuntimeConfigBase runtimeConfig,
        H4SecurityHolder securityHolder, DownloadCookieUtil downloadCookieUtil,
        BaseManagementEventsService eventsService,
        String bundleFilePrefix) {
        this.supportBundleRepo = supportBundleRepo;
        this.supportBundleService = supportBundleService;
        this.runtimeConfig = runtimeConfig;
        this.securityHolder = securityHolder;
        this.downloadCookieUtil = downloadCookieUtil;
        this.eventsService = eventsService;
        this.bundleFilePrefix = bundleFilePrefix;
    }

    /**
     * Gets all generated support bundles.
     */
    @ApiOperation(
        nickname = "list",
        value = "${supportbundle.list.summary}",
        notes = "${supportbundle.list.notes}")
    @RequestMapping(method = RequestMethod.GET, value = "/diagnostics/bundles")
    public List<SupportBundleInfo> list() {
        return listBundles();
    }

    /**
     * Deletes specific support bundle by creating new removal job.
     *
     * @param bundleId Unique ID of support bundle to delete.
     */
    @ApiOperation(
        nickname = "delete",
        value = "${supportbundle.delete.summary}",
        notes = "${supportbundle.delete.notes}")
    @RequestMapping(method = RequestMethod.DELETE, value = "/diagnostics/bundles/{bundleId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> delete(@ApiParam(
        example = "e9aac41e-ebb1-4f91-98c5-c6b4cb77f45c",
        value = "${supportbundle.bundleId}",
        required = true)
    @PathVariable
    UUID bundleId) {

        // Fails if the bundle doesn't exist
        getBundle(bundleId);

        // getBundle runs first, so an unknown ID fails with SupportBundleNotFoundException instead
        // of creating a removal job. A known ID returns 202 with the task.
        return supportBundleRemovalJob(bundleId);
    }

    /**
     * Downloads support bundle as file stream.
     *
     * @param bundleId Unique ID of support bundle to be downloaded.
     */
    @ApiOperation(
            nickname = "download",
            value = "${supportbundle.get.summary}",
            notes = "${supportbundle.get.notes}",
            response = MultipartFile.class,
            extensions = @Extension(properties = @ExtensionProperty(name = "x-vcda-internal",
                    value = "true")))
    @RequestMappingBinary(method = RequestMethod.GET, value = "/diagnostics/bundles/{bundleId}")
    public ResponseEntity<FileSystemResource> download(
            @ApiParam(example = "e9aac41e-ebb1-4f91-98c5-c6b4cb77f45c",
                    value = "${supportbundle.bundleId}",
                    required = true)
            @PathVariable
            UUID bundleId) {
        // This lookup sits outside the try, so an unknown bundle throws before any download event
        // is posted.
        SupportBundleInfo bundle = getBundle(bundleId);

        try {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, downloadContentType());
            responseHeaders.add(HttpHeaders.CONTENT_DISPOSITION, downloadContentDisposition(bundle));
            // The path lookup is inside the try, so its failure posts a failure event.
            File payload = supportBundleService.getBundlePath(bundleId);
            eventsService.postEvent(
                () -> eventsService.buildSupportBundleDownloadEvent(bundle, null));
            // Spring writes the file after this method returns. The success event is therefore
            // posted before the bytes are sent, and read errors during streaming post no event.
            return new ResponseEntity<>(new FileSystemResource(payload), responseHeaders,
                HttpStatus.OK);
        } catch (Exception e) {
            eventsService.postEvent(
                () -> eventsService.buildSupportBundleDownloadEvent(bundle, e));
            throw e;
        }
    }

    /**
     * Downloads support bundle as file stream using download cookie.
     *
     * @param bundleId Unique ID of support bundle to be downloaded.
     * @param cookie Download cookie.
     */
    @RequestMappingBinary(method = RequestMethod.GET, value = "/diagnostics/bundles/cookie/{bundleId}")
    public ResponseEntity<FileSystemResource> downloadWithCookie(
            @ApiParam(example = "e9aac41e-ebb1-4f91-98c5-c6b4cb77f45c",
                    value = "${supportbundle.bundleId}",
                    required = true)
            @PathVariable
            UUID bundleId,
            @ApiParam(example = "/do3aBPlGkqhuwwmTTanTl83aPY=",
                    value = "${supportbundle.cookie}",
                    required = true)
            @RequestParam
            String cookie) {
        // The cookie is checked against this bundle's ID. download runs only if validateCookie
        // returns normally.
        downloadCookieUtil.validateCookie(cookie, bundleId.toString());
        // A plain in-class call, so the same not-found check, headers and events as download
        // apply.
        return download(bundleId);
    }

    /**
     * Generates download cookie for support bundle <code>bundleId</code>.
     *
     * @param bundleId Unique ID of support bundle to be downloaded.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles/cookie/{bundleId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public DownloadCookie generateDownloadCookie(
            @ApiParam(example = "e9aac41e-ebb1-4f91-98c5-c6b4cb77f45c",
                    value = "${supportbundle.bundleId}",
                    required = true)
            @PathVariable
            UUID bundleId) {
        // The cookie is generated for the same string form of the ID that downloadWithCookie
        // validates.
        return downloadCookieUtil.generateCookie(bundleId.toString());
    }


    /** Gets content type of downloadable support bundle. */
    protected String downloadContentType() {
        // Subclasses may override this to send a different media type.
        return "application/vnd.vmware.h4-v4.7+octet-stream;charset=UTF-8";
    }

    /** Gets content disposition of downloadable support bundle. */
    protected String downloadContentDisposition(SupportBundleInfo supportBundleInfo) {
        return ContentDisposition.builder("inline")
            .filename(contentDispositionFilename(supportBundleInfo))
            .build()
            .toString();
    }

    /**
     * Calculates the filename of support bundle download from the bundle file prefix, the
     * instance UUID and the bundle generation date.
     */
    protected String contentDispositionFilename(SupportBundleInfo supportBundleInfo) {
        // A new SimpleDateFormat on each call, because instances are not safe to share across
        // request threads. It formats in the JVM's default time zone.
        return String.format(CONTENT_DISPOSITION_FILENAME_FORMAT, bundleFilePrefix,
            runtimeConfig.instanceUuid(),
            new SimpleDateFormat(DATE_FORMAT).format(supportBundleInfo.generatedOn));
    }

    /**
     * The owner is whatever principal the security holder reports.
     */
    protected String getBundleOwner() {
        return securityHolder.getPrincipal();
    }

    /** Gets all support bundles. */
    protected List<SupportBundleInfo> listBundles() {
        return supportBundleRepo.all();
    }

    /**
     * Shared existence check; it throws SupportBundleNotFoundException carrying the ID when the
     * repo has no such bundle.
     */
    protected SupportBundleInfo getBundle(UUID bundleId) {
        return supportBundleRepo.findById(bundleId)
            .orElseThrow(() -> new SupportBundleNotFoundException(bundleId.toString()));
    }

    /**
     * Prepares the {@link ApiTask} that generates a support bundle.
     *
     * @param bundleId Unique ID of support bundle.
     * @param username Username of the Job owner.
     */
    protected abstract ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String username);

    /**
     * Prepares the {@link ApiTask} to be returned to the {@link #delete(UUID)} method caller.
     *
     * @param bundleId Unique ID of support bundle.
     */
    public abstract ApiTask<Void> supportBundleRemovalJob(UUID bundleId);
}
