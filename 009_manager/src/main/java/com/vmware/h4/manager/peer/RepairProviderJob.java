package com.vmware.h4.manager.peer;

import com.vmware.h4.common.peer.OnpremRepairRequest;
import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairProviderJob extends BaseProviderPairJob {
    private static final Logger log = LoggerFactory.getLogger(RepairProviderJob.class);

    protected UUID remoteId;

    public RepairProviderJob(UUID id, ProviderSiteRequest peerRequest) {
        super(id, peerRequest);
    }

    @Override
    protected void begin() {
        log.info("Repairing with peer {}, settings {}", id, request);

        // will update the peer and reconnect using a temporary group perhaps?
        peerRepo.update(id, peerRequest.description,
                peerRequest.apiUrl, peerRequest.apiThumbprint).orElseThrow(() -> new SiteNotFoundException(id.toString()));

        remoteId = peerRepo.findRemoteIdByIdOpt(id).orElse(null);

        log.info("Remote id {}", remoteId);
    }

    @Override
    protected PeerPairDetails callPeer(ManagerClient peer) {
        // if remote id is null the peer is likely 4.4 onprem. In case of 4.4 onprem provider doesn't create properly
        // mor with the new id, so we need to get it from peer.
        if (remoteId == null) {
            log.info("Onprem 4.4 detected. Upgrading to 4.5 pairing.");
            remoteId = peer.listSites().stream().filter(p -> runtimeConfig.isLocalSite(p.site))
                    .map(p -> p.id)
                    .findAny()
                    .orElseThrow(() -> new SiteNotFoundException(runtimeConfig.localSite()));
        }
        return peer.exchangeOnpremRepairDetails(remoteId, new OnpremRepairRequest(runtimeConfig.localSite(),
                runtimeConfig.tunnelCertificate(), request.description, runtimeConfig.getLocalSha256Thumbprint()));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("repair", "site", id.toString(), peerRequest.apiUrl);
    }

}
