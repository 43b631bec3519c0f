/*
 * Offers REST endpoints to list, read, reassign, run and stop cold migrations, each mapped through
 * RequestMappingVer47Plus. Every handler passes its input to ColdMigrationService. Only chown
 * checks input itself, rejecting a blank owner before the service is reached. Migrate and stop
 * return tasks rather than finished results.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.spaf.ColdMigrationQuery;
import com.vmware.h4.cloud.replication.ColdMigrationService;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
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
public class ColdMigrationController extends ControllerBase {

    /**
     * Field-injected, so it is available only once Spring has wired the controller.
     */
    @Autowired
    protected ColdMigrationService coldMigrationService;

    /**
     * The name, limit and offset filters are wrapped in a ColdMigrationQuery unchanged; absent
     * ones stay empty Optionals.
     */
    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/cold-migrations")
    public QueryResult<ColdMigrationInfo> query(@RequestParam Optional<String> name, @RequestParam Optional<Integer> limit,
                                                @RequestParam Optional<Integer> offset) {
        ColdMigrationQuery query = new ColdMigrationQuery(name, limit, offset);
        return coldMigrationService.queryMigrations(query);
    }

    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/cold-migrations/{migrationId}")
    public ColdMigrationInfo get(@PathVariable UUID migrationId) {
        return coldMigrationService.getMigration(migrationId);
    }

    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/cold-migrations/{migrationId}/chown")
    public ColdMigrationInfo chown(@PathVariable UUID migrationId, @Validated @RequestBody ChownSettings settings) {
        // StringUtils.isBlank rejects a null, empty or whitespace-only owner, so "  " raises
        // BadUserInput before any service call. Bean validation from @Validated runs earlier and
        // may not cover this case.
        if (StringUtils.isBlank(settings.owner)) {
            throw new BadUserInput("owner", settings.owner);
        }
        return coldMigrationService.chown(migrationId, settings.owner);
    }

    /**
     * Returns 202 Accepted with a task, because the migration continues after the response is
     * sent.
     */
    @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/cold-migrations/{migrationId}/migrate")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public C4ApiTask<ColdMigrationInfo> migrate(@PathVariable UUID migrationId) {
        return coldMigrationService.migrate(migrationId);
    }

    /**
     * A DELETE stops the migration instead of removing a record. The service is called with both
     * boolean arguments fixed to false, and the response status is set to 204.
     */
    @RequestMappingVer47Plus(method = RequestMethod.DELETE, value = "/cold-migrations/{migrationId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public C4ApiTask<Void> stop(@PathVariable UUID migrationId) {
        return coldMigrationService.stop(migrationId, false, false);
    }
}
