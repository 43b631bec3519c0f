/*
 * Provides the on-prem REST endpoints for managing the pairing with a cloud. Pairing, repairing
 * and unpairing are delegated to JobFactory, which returns an ApiTask for each. Stored cloud
 * details, the monitoring session and auth challenges are read from or created by CloudRepo,
 * MonitoringSessionService and CloudChallengeManager. Credential checks go to VcloudService. No
 * handler does its own logic beyond passing validated input to these services.
 */
package com.vmware.h4.replicator.controller.onprem;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.V2CAuthChallenge;
import com.vmware.h4.replicator.api.vcloud.CloudCredentials;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.api.vcloud.MonitoringSession;
import com.vmware.h4.replicator.api.vcloud.PairWithCloudRequest;
import com.vmware.h4.replicator.api.vcloud.RepairWithCloudRequest;
import com.vmware.h4.replicator.api.vcloud.ValidateVcdCredentials;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.controller.ControllerBase;
import com.vmware.h4.replicator.services.onprem.CloudChallengeManager;
import com.vmware.h4.replicator.services.onprem.CloudConnector;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.services.onprem.MonitoringSessionService;
import com.vmware.h4.replicator.services.onprem.VcloudService;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("onprem")
@H4RequestMapping
public class VcloudController extends ControllerBase {

    @Autowired
    protected VcloudService vcloudService;

    @Autowired
    protected MonitoringSessionService monitoringSessionService;

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected CloudConnector cloudConnector;

    @Autowired
    protected CloudChallengeManager cloudChallengeManager;

    @RequestMapping(method = RequestMethod.POST, value = "/clouds")
    public ApiTask<CloudDetails> pairWithCloud(@Validated @RequestBody PairWithCloudRequest request) {
        return jobFactory.pairCloud(request);
    }

    /**
     * Repairs an existing pairing identified by cloudId, returning JobFactory's task for it.
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/clouds/{cloudId}")
    public ApiTask<CloudDetails> repairWithCloud(@PathVariable UUID cloudId, @Validated @RequestBody RepairWithCloudRequest request) {
        return jobFactory.repairCloud(cloudId, request);
    }

    /**
     * Returns the stored details exactly as CloudRepo provides them for the id.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/clouds/{cloudId}")
    public CloudDetails cloudDetails(@PathVariable UUID cloudId) {
        return cloudRepo.getById(cloudId);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/clouds/{cloudId}/monitoring-session")
    public MonitoringSession monitoringSession(@PathVariable UUID cloudId) {
        return monitoringSessionService.monitoringSession(cloudId);
    }

    /**
     * Unpairing requires CloudCredentials in the body, which are passed to the unpair job.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/clouds/{cloudId}/unpair")
    public ApiTask<Void> unpair(@PathVariable UUID cloudId, @Validated @RequestBody CloudCredentials request) {
        return jobFactory.unpairCloud(cloudId, request);
    }

    /**
     * Looks up an existing challenge by cloud id and token, while the POST variant creates a new
     * one for the cloud.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/clouds/{cloudId}/challenge/{token}")
    public V2CAuthChallenge getAuthChallenge(@PathVariable UUID cloudId, @PathVariable String token) {
        return cloudChallengeManager.getChallenge(cloudId, token);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/clouds/{cloudId}/challenge")
    public V2CAuthChallenge createAuthChallenge(@PathVariable UUID cloudId) {
        return cloudChallengeManager.createChallenge(cloudId);
    }

    /**
     * Verify if the provided credentials are corresponding to the cloud admin
     * credentials.
     *
     * @param request
     *            authentication credential to be verified from
     */
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @H4RequestMapping(method = RequestMethod.POST, value = "/clouds/check-credentials")
    public void checkCloudCredentials(@Validated @RequestBody ValidateVcdCredentials request) {
        vcloudService.checkCloudCredentials(request);
    }
}
