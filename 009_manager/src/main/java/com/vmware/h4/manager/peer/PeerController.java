/*
 * Exposes HTTP endpoints for listing, pairing, re-pairing and unpairing remote sites. The listing
 * is read straight from PeerRepo, while every change is handed to JobFactory, which returns an
 * ApiTask answered with 202 Accepted. Before any change, a private guard checks RuntimeConfig and
 * throws SitesNotAllowedException when pairing is not permitted for this deployment. The /sites
 * endpoints need only V2V mode, while the /provider-sites endpoints, mapped through
 * RequestMappingVer45Plus, also refuse provider deployments. Pair and re-pair requests run the
 * supplied API URL through UriHelper.mkUri before a job is created.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.controller.ControllerBase;
import com.vmware.h4.manager.services.PeerService;
import com.vmware.http.UriHelper;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "sites")
@RestController
public class PeerController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(PeerController.class);

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected PeerService peerService;

    @ApiOperation(nickname = "get-sites",
                  value = "${sites.get.summary}",
                  notes = "${sites.get.notes}")
    @H4RequestMapping(method = RequestMethod.GET, value = "/sites")
    public List<ManagerPeerInfo> sites() {
        // Returns every stored peer with its current state attached by PeerRepo.all, including the
        // local one, since nothing is filtered there.
        return peerRepo.all();
    }

    @ApiOperation(nickname = "pair-sites",
                  value = "${sites.pair.provider.summary}",
                  notes = "${sites.pair.provider.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/sites")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<ManagerPeerInfo> add(@ApiParam(value = "Pair local provider site to remote provider site request.",
                                                  example = "${site.request.example}")
                                        @RequestBody UpdateSiteRequest request) {
        // The guard runs first, so a disallowed deployment fails before the URL is parsed or a job
        // is queued.
        checkV2V();

        // The returned URI is discarded; the call only puts apiUrl through mkUri before the
        // pairing job is created, so anything it throws ends the request here.
        UriHelper.mkUri(request.apiUrl);
        // The response carries the task rather than the paired site; ManagerPeerInfo is the type
        // of the job's result.
        return jobFactory.pairJob(request);
    }

    @ApiOperation(nickname = "repair-sites",
                  value = "${sites.repair.provider.summary}",
                  notes = "${sites.repair.provider.notes}")
    @H4RequestMapping(method = RequestMethod.PUT, value = "/sites/{id}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<ManagerPeerInfo> update(@ApiParam(value = "The ID of the remote provider peer site.",
                                                     example = "3fe01842-3acb-4330-8c66-aab5a0a7a09c")
                                           @PathVariable UUID id,
                                           @ApiParam(value = "Update remote provider connection dFetails request.",
                                                     example = "${site.request.example}")
                                           @RequestBody UpdateSiteRequest request) {
        checkV2V();

        UriHelper.mkUri(request.apiUrl);
        // The path id is passed on to the job unchecked; no lookup of the peer happens in this
        // controller.
        return jobFactory.repairJob(id, request);
    }

    @ApiOperation(nickname = "unpair-sites",
                  value = "${sites.unpair.summary}",
                  notes = "${sites.unpair.notes}")
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/sites/{id}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> delete(@ApiParam(value = "The ID of the remote provider peer site.",
                                          example = "3fe01842-3acb-4330-8c66-aab5a0a7a09c")
                                @PathVariable UUID id) {
        checkV2V();

        // deleteProviderSite passes the same true flag, so both delete endpoints unpair through
        // the same job.
        return jobFactory.unpairJob(id, true);
    }

    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/provider-sites")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<ManagerPeerInfo> addProviderSite(@RequestBody ProviderSiteRequest request) {
        // Stricter guard: V2V must be on and this must not be a provider deployment.
        checkOnpremV2V();

        UriHelper.mkUri(request.apiUrl);
        return jobFactory.pairOnpremToProviderJob(request);
    }


    @RequestMappingVer45Plus(method = RequestMethod.PUT, value = "/provider-sites/{id}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<ManagerPeerInfo> updateProviderSite(@PathVariable UUID id,
            @RequestBody ProviderSiteRequest request) {
        checkOnpremV2V();

        UriHelper.mkUri(request.apiUrl);
        return jobFactory.repairOnpremToProviderJob(id, request);
    }

    @RequestMappingVer45Plus(method = RequestMethod.DELETE, value = "/provider-sites/{id}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> deleteProviderSite(@PathVariable UUID id) {
        checkOnpremV2V();

        return jobFactory.unpairJob(id, true);
    }

    /**
     * Shared guard for the /sites endpoints: throws SitesNotAllowedException unless runtimeConfig
     * reports V2V mode.
     */
    private void checkV2V() {
        if (!runtimeConfig.isV2V()) {
            throw new SitesNotAllowedException();
        }
    }

    private void checkOnpremV2V() {
        // Example: V2V on with a provider deployment is rejected, V2V on with a non-provider
        // deployment passes, and V2V off is rejected either way.
        if (!runtimeConfig.isV2V() || runtimeConfig.isProviderDeployment()) {
            throw new SitesNotAllowedException();
        }
    }
}
