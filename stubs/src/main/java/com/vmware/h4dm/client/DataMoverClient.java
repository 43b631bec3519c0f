// Stand-in for the data mover client library's DataMoverClient (the replicator's client of its local data
// mover): answers from the in-memory data mover at the client's base URI (see DataMover): sites, vCenter
// registrations, local and remote locations and the tasks that forward, sanitize or clean them up.
package com.vmware.h4dm.client;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4dm.api.exception.EntityNotFoundException;
import com.vmware.h4dm.api.model.AboutInfo;
import com.vmware.h4dm.api.model.DiskPathModificationInfo;
import com.vmware.h4dm.api.model.IncrementalInfo;
import com.vmware.h4dm.api.model.LocationInfo;
import com.vmware.h4dm.api.model.NewLocationRequest;
import com.vmware.h4dm.api.model.NewRemoteLocationRequest;
import com.vmware.h4dm.api.model.NewVimRequest;
import com.vmware.h4dm.api.model.RemoteLocationInfo;
import com.vmware.h4dm.api.model.SiteInfo;
import com.vmware.h4dm.api.model.SiteUpdate;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.h4dm.client.fault.EntityNotFound;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

public class DataMoverClient extends AbstractRestClient {

    final DataMover dm;

    public final HeadersSupplier defaultHeadersSupplier = HashMap::new;

    public final DataMoverTaskClient task;

    public DataMoverClient(URI baseURI) {
        super(baseURI, null, null);
        this.dm = DataMover.at(baseURI.toString());
        this.task = new DataMoverTaskClient(this);
    }

    void checkSecret(String secret) {
        dm.checkSecret(secret);
    }

    public AboutInfo aboutInfo() {
        return new AboutInfo(dm.runtimeId, null);
    }

    /** Milliseconds since the data mover started. */
    public long getUptime() {
        return System.currentTimeMillis() - dm.startTime;
    }

    public List<SiteInfo> listSites() {
        return dm.list(dm.sites);
    }

    public SiteInfo updateSite(UUID siteId, SiteUpdate update) {
        SiteInfo site = found(() -> dm.get(dm.sites, siteId));
        return dm.put(dm.sites, siteId, new SiteInfo(siteId, update.name, update.description, site.isLocal));
    }

    /** Prepares the cold migration ISO. */
    public ApiTask<Void> prepareIso() {
        dm.isoPrepared = true;
        return toApiTask(dm.run(null, "prepareIso", null));
    }

    /** A vCenter registered twice under the same url keeps its id and takes the new user. */
    public VimInfo addVim(NewVimRequest request) {
        return dm.addVim(request.url, request.user);
    }

    public LocationInfo addLocation(NewLocationRequest request) {
        LocationInfo location = new LocationInfo(UUID.randomUUID().toString(), request.owner, request.vimId,
                request.hostId, request.datastoreId, request.path);
        return dm.put(dm.locations, location.id, location);
    }

    public RemoteLocationInfo addRemoteLocation(NewRemoteLocationRequest request) {
        RemoteLocationInfo location = new RemoteLocationInfo(UUID.randomUUID().toString(), request.owner, request.url,
                request.locationId);
        return dm.put(dm.remoteLocations, location.id, location);
    }

    public ApiTask<Void> forwardDisk(String locationId, NewRemoteLocationRequest remoteLocation,
                                     IncrementalInfo incrementalInfo, UUID taskId) {
        found(() -> dm.get(dm.locations, locationId));
        return toApiTask(dm.run(taskId, null, "forwardDisk", locationId));
    }

    public ApiTask<Void> forwardFile(String locationId, NewRemoteLocationRequest remoteLocation, UUID taskId) {
        found(() -> dm.get(dm.locations, locationId));
        return toApiTask(dm.run(taskId, null, "forwardFile", locationId));
    }

    public ApiTask<Void> sanitizeVmx(String locationId, List<DiskPathModificationInfo> diskPaths) {
        found(() -> dm.get(dm.locations, locationId));
        return toApiTask(dm.run(null, "sanitizeVmx", locationId));
    }

    public ApiTask<Void> deleteProgressFile(String locationId) {
        found(() -> dm.get(dm.locations, locationId));
        return toApiTask(dm.run(null, "deleteProgressFile", locationId));
    }

    /** The data mover's unknown-id fault, as the replicator's API model names it. */
    static <T> T found(Supplier<T> lookup) {
        try {
            return lookup.get();
        } catch (EntityNotFound e) {
            throw new EntityNotFoundException(e.args.length > 0 ? e.args[0] : null);
        }
    }

    static <R> ApiTask<R> toApiTask(DataMover.TaskRecord t) {
        return new ApiTask<>(t.id, t.user, new ApiWorkflowInfo(t.operation, "h4dm", t.resourceId, null), 100,
                t.failed() ? Task.State.FAILED : Task.State.SUCCEEDED, t.endTime, t.startTime, t.endTime, null, null,
                t.failed() ? new ApiError(t.errorCode, t.errorMessage, new String[0], null) : null, List.of());
    }
}
