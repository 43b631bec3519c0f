// Stand-in for the data mover client library's H4dmClient (the cloud's client of its data mover): answers from
// the in-memory data mover at the client's base URI (see DataMover): cold migration templates and migrations,
// the migration ISO and the data mover's tasks. An unknown id gives the EntityNotFound fault.
package com.vmware.h4dm.client;

import com.vmware.h4dm.api.model.AboutInfo;
import com.vmware.h4dm.auth.H4dmClientSecretAuthenticator;
import com.vmware.h4dm.client.fault.EntityNotFound;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class H4dmClient extends AbstractRestClient implements H4dmClientSecretAuthenticator.SecretChecked {

    private static final Pattern ISO_PATH = Pattern.compile("/os-based/migration-template/([^/]+)/live\\.iso");

    final DataMover dm;

    public final HeadersSupplier defaultHeadersSupplier = HashMap::new;

    public H4dmClient(URI baseURI) {
        super(baseURI, null, null);
        this.dm = DataMover.at(baseURI.toString());
    }

    @Override
    public void checkSecret(String secret) {
        dm.checkSecret(secret);
    }

    public AboutInfo diagnostics_about() {
        return new AboutInfo(dm.runtimeId, null);
    }

    public List<Task> tasks_list(String operation) {
        return dm.tasks().stream()
                .filter(t -> operation == null || operation.equals(t.operation))
                .map(H4dmClient::toTask)
                .collect(Collectors.toList());
    }

    public ItemList<ColdMigrationTemplate> cold_mig_templates(String name, String managedBy, Integer offset, Integer limit) {
        return new ItemList<>(page(dm.list(dm.templates).stream()
                .filter(t -> name == null || name.equals(t.name))
                .filter(t -> managedBy == null || managedBy.equals(t.managedBy))
                .collect(Collectors.toList()), offset, limit));
    }

    public ColdMigrationTemplate get_cold_mig_template(UUID templateId) {
        return dm.get(dm.templates, templateId);
    }

    public ColdMigrationTemplate create_mig_template(ColdMigrationTemplateRequest request) {
        ColdMigrationTemplate template = new ColdMigrationTemplate(UUID.randomUUID(), request.name, request.netCompression,
                request.enabled, request.maxWorkloads, 0, request.validUntil, request.managedBy, request.endpoints);
        return dm.put(dm.templates, template.id, template);
    }

    public void delete_mig_template(UUID templateId) {
        dm.remove(dm.templates, templateId);
    }

    public ItemList<ColdMigration> cold_mig_list(String name, String managedBy, Integer offset, Integer limit) {
        return new ItemList<>(page(dm.list(dm.migrations).stream()
                .filter(m -> name == null || name.equals(m.machineName))
                .filter(m -> managedBy == null || managedBy.equals(m.managedBy))
                .collect(Collectors.toList()), offset, limit));
    }

    public ColdMigration cold_mig_get(UUID migrationId) {
        return dm.get(dm.migrations, migrationId);
    }

    public void cold_mig_manage(UUID migrationId, ColdMigManageRequest request) {
        dm.put(dm.migrations, migrationId, dm.get(dm.migrations, migrationId).withManagedBy(request.managedBy));
    }

    public void cold_mig_placement(UUID migrationId, VmPlacement placement) {
        dm.put(dm.migrations, migrationId, dm.get(dm.migrations, migrationId).withPlacement(placement));
    }

    /** The migration's disks are taken as synced and the machine as migrated. */
    public Task cold_mig_sync(UUID migrationId) {
        ColdMigration migration = dm.get(dm.migrations, migrationId);
        dm.put(dm.migrations, migrationId, migration.withState(ColdMigrationState.Migrated));
        return toTask(dm.run(null, "cold_mig_sync", migrationId.toString()));
    }

    public Task cold_mig_stop(UUID migrationId) {
        dm.remove(dm.migrations, migrationId);
        return toTask(dm.run(null, "cold_mig_stop", migrationId.toString()));
    }

    public Task cold_mig_cleanup_iso() {
        dm.isoPrepared = false;
        return toTask(dm.run(null, "cold_mig_cleanup_iso", null));
    }

    /** Serves the migration ISO of a known template (empty, as the stand-in builds none); any other path is 404. */
    public Response<InputStream> genericExchange(HttpMethod method, String path, RequestBodyProvider body,
                                                 Map<String, List<String>> headers) {
        Matcher iso = ISO_PATH.matcher(path);
        if (method == HttpMethod.GET && iso.matches()) {
            try {
                dm.get(dm.templates, UUID.fromString(iso.group(1)));
                return new Response<>(200, "OK", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
            } catch (EntityNotFound | IllegalArgumentException e) {
                // answered below
            }
        }
        return new Response<>(404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    static Task toTask(DataMover.TaskRecord t) {
        return new Task(t.id, t.user, t.operation, 100, t.failed() ? TaskState.Failed : TaskState.Succeeded,
                t.endTime, t.startTime, t.endTime,
                t.failed() ? new TaskError(t.errorCode, t.errorMessage, List.of()) : null);
    }

    private static <T> List<T> page(List<T> items, Integer offset, Integer limit) {
        int from = offset == null ? 0 : Math.min(offset, items.size());
        int to = limit == null ? items.size() : Math.min(items.size(), from + limit);
        return items.subList(from, to);
    }

    /** Hands out clients of the in-memory data mover at the settings' base URI, signed in with their authenticator. */
    public static class Factory implements ResourceFactory<H4dmClient, RestSettings> {
        @Override
        public H4dmClient acquire(RestSettings settings) {
            H4dmClient client = new H4dmClient(settings.baseURI);
            if (settings.authenticator != null) {
                settings.authenticator.login(client);
            }
            return client;
        }
    }
}
