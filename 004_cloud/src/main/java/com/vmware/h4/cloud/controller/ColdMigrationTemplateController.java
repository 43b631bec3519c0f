/*
 * Manages cold-migration templates and lets clients download a template's live ISO. Create, query,
 * read, chown and delete pass through to ColdMigrationTemplateService, and chown first rejects a
 * blank owner. The ISO can be fetched in two ways: a direct GET that streams it into the servlet
 * response, or a cookie flow. In that flow a POST issues a DownloadCookie tied to the template id,
 * and a later GET presenting that cookie is checked and then reuses the direct download path. The
 * cookie GET therefore works only after the POST for the same template.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationTemplateSettings;
import com.vmware.h4.cloud.api.spaf.ColdMigrationTemplateQuery;
import com.vmware.h4.cloud.replication.ColdMigrationTemplateService;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;

import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ColdMigrationTemplateController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(ColdMigrationTemplateController.class);

    /**
     * Field-injected service that every template operation, including the ISO download, passes
     * through.
     */
    @Autowired
    protected ColdMigrationTemplateService coldMigrationTemplateService;

    /**
     * Shared helper that issues and checks the download cookies; the same template-id string is
     * used on both sides.
     */
    @Autowired
    protected DownloadCookieUtil downloadCookieUtil;

    /**
     * Returns 201 Created with the new template's info; the settings are validated before the
     * service is called.
     */
    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/cold-migration-templates")
    @ResponseStatus(HttpStatus.CREATED)
    public ColdMigrationTemplateInfo create(
            @Validated @RequestBody ColdMigrationTemplateSettings settings) {
        return coldMigrationTemplateService.createTemplate(settings);
    }

    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/cold-migration-templates")
    public QueryResult<ColdMigrationTemplateInfo> query(
            @RequestParam Optional<String> name,
            @RequestParam Optional<Integer> limit, @RequestParam Optional<Integer> offset) {
        // Filters are forwarded unchanged; absent name, limit or offset stay empty Optionals.
        ColdMigrationTemplateQuery query = new ColdMigrationTemplateQuery(name, limit, offset);
        return coldMigrationTemplateService.queryTemplates(query);
    }

    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/cold-migration-templates/{templateId}")
    public ColdMigrationTemplateInfo get(@PathVariable UUID templateId) {
        return coldMigrationTemplateService.getTemplate(templateId);
    }

    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/cold-migration-templates/{templateId}/chown")
    public ColdMigrationTemplateInfo chown(@PathVariable UUID templateId, @Validated @RequestBody ChownSettings
            settings) {
        // Blank owners (null, empty or whitespace only) are rejected here with BadUserInput, as in
        // the cold-migration chown.
        if (StringUtils.isBlank(settings.owner)) {
            throw new BadUserInput("owner", settings.owner);
        }
        return coldMigrationTemplateService.chown(templateId, settings.owner);
    }

    /**
     * Returns 204 No Content; what happens for a nonexistent template is up to the service.
     */
    @RequestMappingVer47Plus(method = RequestMethod.DELETE, value = "/cold-migration-templates/{templateId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable UUID templateId) {
        coldMigrationTemplateService.deleteTemplate(templateId);
    }

    /**
     * Returns void because the service writes the ISO straight into the HttpServletResponse;
     * nothing is rendered from a return value.
     */
    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/cold-migration-templates/{templateId}/live-iso")
    public void downloadIso(HttpServletResponse response,
                            @PathVariable UUID templateId) {
        coldMigrationTemplateService.downloadIso(templateId, response);
    }

    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/cold-migration-templates/{templateId}/live-iso" +
            "/cookie")
    public DownloadCookie generateDownloadCookie(@PathVariable UUID templateId) {
        // The cookie is bound to the template id in its string form, so the cookie GET route
        // accepts it only together with that id.
        return downloadCookieUtil.generateCookie(templateId.toString());
    }

    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/cold-migration-templates/{templateId}/live-iso" +
            "/cookie")
    public void downloadIsoWithCookie(HttpServletResponse response, @PathVariable UUID templateId,
                                      @RequestParam String cookie) {
        // Validation comes first so that a cookie issued for another template id is checked before
        // any bytes are written; the cookie arrives as a query parameter.
        downloadCookieUtil.validateCookie(cookie, templateId.toString());
        // Reuses the direct handler so that both download routes send identical output.
        downloadIso(response, templateId);
    }
}
