/*
 * Pairs or re-pairs this replicator with a cloud site. execute picks the path from isRepair: a
 * repair first loads the stored cloud details to reuse their vcenterSite, and both paths then run
 * the shared pairWithCloud. That method calls the cloud, registers or updates the manager, adds
 * tunnel routes, saves the cloud details, resets routes, then sets up traffic shaping and a
 * monitoring session, reporting progress at 10, 70, 75, 95, 96 and 97. cloudId is shared state: a
 * new pairing sets it from the cloud's response, and onFail uses it to undo a pairing that the
 * cloud had already accepted.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairResponse;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterRepairRequest;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.MissingClientCertificateException;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.exceptions.BadCloudEndpointException;
import com.vmware.h4.replicator.api.exceptions.CloudNotFoundException;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.api.vcloud.PairWithCloudRequest;
import com.vmware.h4.replicator.api.vcloud.RepairWithCloudRequest;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.services.ManagerService;
import com.vmware.h4.replicator.services.onprem.CloudConnector;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.services.onprem.MonitoringSessionService;
import com.vmware.h4.replicator.services.onprem.TrafficShapingService;
import com.vmware.h4.replicator.tunnel.RouteManager;
import com.vmware.http.UriHelper;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Pairing/re-pairing with a cloud, run as a job so the
 * operation can be monitored.
 */
public class PairJob implements Job<CloudDetails>, JobListener<CloudDetails> {

    private static final Logger log = LoggerFactory.getLogger(PairJob.class);

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected CloudConnector cloudConnector;

    @Autowired
    protected ManagerService managerService;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected RouteManager routeManager;

    @Autowired
    protected TunnelSettingsProvider tunnelSettingsProvider;

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    @Autowired
    protected MonitoringSessionService monitoringSessionService;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected TrafficShapingService trafficShapingService;

    /**
     * For a repair this request carries a null site; repairWithCloud swaps in the stored site
     * before use.
     */
    protected final PairWithCloudRequest request;

    /**
     * Fixed at construction; it picks the execute path, the onFail cleanup and the workflow name.
     */
    protected final boolean isRepair;

    //Given on repair; on a new pairing it is set from the pair response
    protected UUID cloudId;

    public PairJob(final PairWithCloudRequest newCloudPeer) {
        this(newCloudPeer, false, null);
    }

    /**
     * Copies the repair fields into a pair request with site set to null; the cloudId given here
     * must already exist in CloudRepo or execute throws CloudNotFoundException.
     */
    public PairJob(final UUID cloudId, final RepairWithCloudRequest updateCloudPeer) {
        this(new PairWithCloudRequest(
                updateCloudPeer.apiUrl, updateCloudPeer.thumbprint, updateCloudPeer.requireOnpremAuth,
                updateCloudPeer.allowLogCollectionFromCloud, updateCloudPeer.cloudCredentials, null,
                updateCloudPeer.description, updateCloudPeer.localUser, updateCloudPeer.localPassword),
                true, cloudId);
    }

    protected PairJob(final PairWithCloudRequest request,
                      final boolean isRepair,
                      final UUID cloudId) {
        this.request = request;
        this.isRepair = isRepair;
        this.cloudId = cloudId;
    }

    @Override
    public CloudDetails execute(JobExecution<CloudDetails> jobExecution) {
        return isRepair ? repairWithCloud(jobExecution) : pairWithCloud(jobExecution);
    }

    public CloudDetails pairWithCloud(JobExecution<CloudDetails> jobExecution) {
        log.info("Pairing with cloud {} ..", request);

        return pairWithCloud(jobExecution, request, false);
    }

    public CloudDetails repairWithCloud(JobExecution<CloudDetails> jobExecution) {
        // Fails before any remote call if the cloud is unknown, and nothing has been changed at
        // that point.
        final CloudDetails cloudDetails = cloudRepo.findById(cloudId).orElseThrow(() -> new CloudNotFoundException(cloudId.toString()));

        // Use the vCenter site picked when the site was paired, which is cloudDetails.vcenterSite
        final PairWithCloudRequest updatedCloudPeer = new PairWithCloudRequest(
                request.apiUrl, request.thumbprint, request.requireOnpremAuth,
                request.allowLogCollectionFromCloud, request.cloudCredentials, cloudDetails.vcenterSite,
                request.description, request.localUser, request.localPassword);

        log.info("Re-pairing with cloud {} ..", request);

        return pairWithCloud(jobExecution, updatedCloudPeer, true);
    }

    protected CloudDetails pairWithCloud(JobExecution<CloudDetails> jobExecution, final PairWithCloudRequest request, final boolean repair) {
        // The host and port of the cloud API URL become the remote tunnel endpoint.
        final URI uri = UriHelper.mkUri(request.apiUrl);
        String remoteTunnelAddress = uri.getHost();
        int remoteTunnelPort = uri.getPort() < 0 ? 443 : uri.getPort();

        jobExecution.onProgress(10);

        VcenterPairResponse response;
        // The client is closed when this block ends; only the response is used after it.
        try (CloudClient client = cloudConnector.acquire(uri, request.thumbprint, request.cloudCredentials)) {
            if (repair) {
                VcenterRepairRequest repairToCloud = new VcenterRepairRequest(
                        request.description, tunnelSettingsProvider.getTunnelCert(), runtimeConfig.instanceUuid());
                // A repair sends the site from the request, which on this path is the stored
                // vcenterSite.
                response = client.repairVcenterSite(request.site, repairToCloud);
            } else {
                VcenterPairRequest pairToCloud = new VcenterPairRequest(
                        request.site, request.description, tunnelSettingsProvider.getTunnelCert(), runtimeConfig.instanceUuid());
                response = client.pairVcenterSite(pairToCloud);
                // Set as soon as the cloud answers, so a later failure in this method leaves
                // onFail with an id to unpair.
                cloudId = response.managerId;
            }

            log.debug("PairResponse from c4: {}", response);
        }

        jobExecution.onProgress(70);

        // The manager is identified by the SHA-256 of its decoded certificate, taken from the
        // response.
        final String managerSha = hashUtil.sha256(CertUtil.decodeCert(response.certificate));
        final ManagerDetails managerDetails = new ManagerDetails(response.apiUrl, managerSha, response.pairingCookie,
                request.localUser, request.localPassword);
        final Endpoint tunnelEndpoint = tunnelSettingsProvider.getTunnelEndpoint();
        // Adds routes for both the cloud id and the manager id to the cloud's host and port,
        // before the manager is registered.
        routeManager.withAdditionalRoutes(Arrays.asList(response.cloudId, response.managerId), remoteTunnelAddress, remoteTunnelPort);

        jobExecution.onProgress(75);

        // Register the manager.
        if (repair) {
            // Repair updates the existing manager under the current principal; a new pairing
            // registers it instead.
            managerService.updateManagerAndRepair(response.managerId.toString(), managerDetails,
                    securityHolder.getPrincipal());
        } else {
            managerService.registerManager(managerDetails);
        }

        jobExecution.onProgress(95);

        // Arguments are positional: response values describe the cloud side, and request values
        // record the local settings. A missing onpremDataCap is stored as 0. The local tunnel
        // endpoint comes last.
        final CloudDetails cloudDetails = new CloudDetails(
                // managerId
                response.managerId,
                uri.toString(),
                request.thumbprint,
                response.cloudId,
                response.site,
                response.description,
                response.org,
                response.onpremDataCap == null ? 0L : response.onpremDataCap.longValue(),
                request.requireOnpremAuth,
                request.allowLogCollectionFromCloud,
                request.site,
                request.description,
                remoteTunnelAddress,
                remoteTunnelPort,
                response.tunnelCertificate,
                response.tunnelCertificates,
                tunnelEndpoint.address,
                tunnelEndpoint.port
        );
        // Store cloud information in the registry.
        cloudRepo.saveCloudDetails(cloudDetails, response.replicatorIds);

        // re-seed routes.
        routeManager.resetAllRoutes();

        jobExecution.onProgress(96);

        // A traffic shaping failure is reported as a warning and does not stop the pairing.
        try {
            trafficShapingService.configureDataCap();
        } catch (Exception e) {
            log.warn("Could not configure on-prem traffic shaping!", e);
            jobExecution.onWarning(e, null);
        }

        jobExecution.onProgress(97);

        // A missing client certificate here is reported as a bad cloud endpoint for this URI;
        // other exceptions propagate unchanged.
        try {
            monitoringSessionService.monitoringSession(response.managerId);
        } catch (MissingClientCertificateException e) {
            throw new BadCloudEndpointException(uri.toString());
        }

        log.debug("(Re)pair with cloud {} was successful!", response.cloudId);

        return cloudDetails;
    }

    /**
     * Unpairs only for a new pairing whose cloudId was set, meaning the cloud accepted it; a
     * repair, or a pairing that failed before the cloud answered, is left as it is.
     */
    public void onFail(Exception e) {
        if (!isRepair && cloudId != null) {
            log.warn("Cleaning up unsuccessful pairing");

            jobFactory.unpairCloud(cloudId, request.cloudCredentials);
        }
    }

    public WorkflowInfo getWorkflowInfo() {
        // The workflow name follows isRepair; no id is passed.
        return new WorkflowInfo(isRepair ? "repairWithCloud" : "pairWithCloud", "site", null);
    }
}
