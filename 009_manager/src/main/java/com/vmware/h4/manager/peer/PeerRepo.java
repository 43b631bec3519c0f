/*
 * Wraps the peer table for the rest of the manager. Peer rows are read and written through
 * PeerRepository, and most results become ManagerPeerInfo with the state from managerStateRepo
 * attached. Writes come in two styles: some load and save an entity (add, addOnprem,
 * addOrUpdatePeer, update by description), while others run a bulk JPQL update and then re-read
 * the row. Removal is refused while replications still use the peer's site as source. As a
 * ClientCertRepo it also maps a client X509 certificate to the peer with the matching SHA-256
 * thumbprint and builds UserDetails for it.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.ManagerPeerUserDetails;
import com.vmware.h4.exceptions.common.SiteHasActiveReplicationsException;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PeerRepo implements ClientCertRepo {
    private static final Logger log = LoggerFactory.getLogger(PeerRepo.class);

    @Autowired
    protected PeerRepository repo;

    @Autowired
    @Qualifier("managerStateRepo")
    protected PeerStateRepo managerStateRepo;

    @Autowired
    protected ReplicationRepo replicationRepo;

    @Autowired
    protected HashUtil hashUtil;

    @Transactional(readOnly = true)
    public List<ManagerPeerInfo> all() {
        // No filter is applied, so the local peer is included. State is looked up separately for
        // each peer, one managerStateRepo call each.
        return repo.findAll().stream()
                .map(p -> p.toManagerPeerInfo())
                .map(p -> p.withPeerState(managerStateRepo.getState(p.id)))
                .collect(Collectors.toList());
    }

    @Transactional
    public ManagerPeerInfo add(UUID id, UpdateSiteRequest peerRequest) {
        // Note the argument order: site and apiUrl are null, and the request's apiUrl lands in
        // apiPublicUrl. The thumbprint goes through hashUtil.parseSha. The bulk update method
        // further down is the one that sets site and apiUrl.
        PeerEntity peerModel = repo.save(new PeerEntity(id, null, null,
                peerRequest.apiUrl, hashUtil.parseSha(peerRequest.apiThumbprint), peerRequest.description, false, false, null));
        return peerModel.toManagerPeerInfo().withPeerState(managerStateRepo.getState(id));
    }

    @Transactional
    public ManagerPeerInfo addOnprem(UUID id, String site, String apiUrl,
            String certThumbprint, String description, String peerTunnelCert) {

        // Unlike add, the URL goes into apiUrl, apiPublicUrl stays null, and the thumbprint is
        // stored exactly as given.
        PeerEntity peerModel = repo.save(new PeerEntity(id, site, apiUrl, null,
                certThumbprint, description, false, false, peerTunnelCert));
        return peerModel.toManagerPeerInfo().withPeerState(managerStateRepo.getState(id));
    }

    @Transactional
    public ManagerPeerInfo addOrUpdatePeer(UUID id, String site, String apiUrl, String publicApiUrl,
                                           String apiThumbprint, String description, boolean isLocal,
                                           String apiVersion, boolean isProviderDeployment) {
        Optional<PeerEntity> peerOpt = repo.findById(id);

        // Upsert: reuses the existing row or starts a new entity. Every field set below is
        // overwritten, while peerTunnelCert and remoteId keep their stored values, which are null
        // for a new row.
        PeerEntity peerEntity = peerOpt.orElseGet(PeerEntity::new);
        peerEntity.setId(id);
        peerEntity.setSite(site);
        peerEntity.setApiUrl(apiUrl);
        peerEntity.setApiPublicUrl(publicApiUrl);
        peerEntity.setCertThumbprint(apiThumbprint);
        peerEntity.setDescription(description);
        peerEntity.setLocal(isLocal);
        peerEntity.setApiVersion(apiVersion);
        peerEntity.setProviderDeployment(isProviderDeployment);

        peerEntity = repo.save(peerEntity);
        return peerEntity.toManagerPeerInfo()
                .withPeerState(managerStateRepo.getState(id));
    }

    @Transactional
    public Optional<ManagerPeerInfo> update(UUID id, String description, String apiPublicUrl, String apiThumbprint) {
        Optional<PeerEntity> peer = repo.findById(id);
        // The loaded entity is managed inside this transaction, so the setters are written back at
        // commit without a save call. An unknown id yields an empty Optional and changes nothing.
        return peer.map(p -> {
            p.setDescription(description);
            p.setApiPublicUrl(apiPublicUrl);
            p.setCertThumbprint(apiThumbprint);
            return p;
        }).map(p -> p.toManagerPeerInfo()
                .withPeerState(managerStateRepo.getState(id)));
    }

    /**
     * Updates the site, management endpoint and providerDeployment fields for the provided Peer ID
     *
     * @param id                   Peer entity ID
     * @param site                 New site
     * @param mgmtEndpoint         New mgmtEndpoint
     * @param isProviderDeployment Whether peer is providerDeployment
     * @return the updated PeerInfo
     */
    @Transactional
    public ManagerPeerInfo update(UUID id, String site, String mgmtEndpoint, boolean isProviderDeployment,
            String tunnelCert, UUID remoteId) {

        // The bulk update runs first and its row count is ignored. An unknown id is therefore
        // detected only by the findById that follows, which throws SiteNotFoundException.
        repo.updateSiteAndApiUrlAndIsProviderDeploymentAndTunnelCertAndRemoteId(id, site, mgmtEndpoint,
                isProviderDeployment, tunnelCert, remoteId);

        return repo.findById(id)
                .orElseThrow(() -> new SiteNotFoundException(id.toString()))
                .toManagerPeerInfo().withPeerState(managerStateRepo.getState(id));
    }

    @Transactional
    public ManagerPeerInfo updateOnprem(UUID id, String site, String certThumbprint,
            String description, String peerTunnelCert) {

        // Same pattern as the update above. This query also clears apiPublicUrl and leaves apiUrl
        // untouched.
        repo.updateSiteAndCertAndDescriptionAndTunnelCertAndNullApiPublicUrl(id, site, certThumbprint,
                description, peerTunnelCert);
        return repo.findById(id)
                .orElseThrow(() -> new SiteNotFoundException(id.toString()))
                .toManagerPeerInfo().withPeerState(managerStateRepo.getState(id));
    }

    @Transactional
    public void updateApiVersion(UUID id, String apiVersion) {
        // There is no existence check. For an unknown id the update matches zero rows and the
        // method returns without error.
        repo.updateApiVersion(id, apiVersion);
    }

    @Transactional(readOnly = true)
    public Optional<ManagerPeerInfo> findPeer(X509Certificate cert) {
        // An empty result means no thumbprint could be taken from the certificate, which is
        // treated the same as no matching peer.
        Optional<String> thumbprint = CertUtil.toSha256Thumbprint(cert, hashUtil);
        if (thumbprint.isEmpty()) {
            return Optional.empty();
        }

        Optional<PeerEntity> peer = repo.findByCertThumbprint(thumbprint.get());
        if (peer.isPresent()) {
            // Returned without peer state, unlike the other lookups; find only reads the id and
            // site.
            return Optional.of(peer.get().toManagerPeerInfo());
        }
        return Optional.empty();
    }

    @Transactional
    public Optional<ManagerPeerInfo> remove(UUID id) {
        Optional<PeerEntity> managerPeer = repo.findById(id);
        if (managerPeer.isEmpty()) {
            return Optional.empty();
        }
        // Peers without a site skip the replication check. Rows created by add fall in this group,
        // because add stores a null site.
        if (StringUtils.isNotBlank(managerPeer.get().getSite())) {
            QueryResult<ReplicationInfo> replications = replicationRepo.replications("*", true,
                    new ReplicationQuery().withSourceSite(managerPeer.get().getSite()));

            // Any replication with this site as source blocks removal: for example, a total of 1
            // throws SiteHasActiveReplicationsException before the delete, and the row stays.
            if (replications.total != 0) {
                throw new SiteHasActiveReplicationsException(managerPeer.get().getSite());
            }
        }
        repo.deleteById(id);
        // The result is built from the entity loaded before the delete. Its state is read from
        // managerStateRepo after the row is gone, and that store is not cleared here.
        return managerPeer.map(p -> p.toManagerPeerInfo()
                .withPeerState(managerStateRepo.getState(id)));
    }

    @Transactional(readOnly = true)
    public ManagerPeerInfo findById(UUID id) {
        return repo.findById(id)
                .map(p -> p.toManagerPeerInfo()
                        .withPeerState(managerStateRepo.getState(id)))
                .orElseThrow(() -> new SiteNotFoundException(id.toString()));
    }

    @Transactional(readOnly = true)
    public UUID findRemoteIdById(UUID id) {
        // Throws SiteNotFoundException both when the peer is missing and when it exists with a
        // null remoteId, because map turns a null result into an empty Optional.
        return findRemoteIdByIdOpt(id)
                .orElseThrow(() -> new SiteNotFoundException(id.toString()));
    }

    @Transactional(readOnly = true)
    public Optional<UUID> findRemoteIdByIdOpt(UUID id) {
        return repo.findById(id)
                .map(p -> p.getRemoteId());
    }

    @Transactional(readOnly = true)
    public ManagerPeerInfo findBySite(String site) {
        return repo.findBySite(site)
                .map(p -> p.toManagerPeerInfo()
                    .withPeerState(managerStateRepo.getState(p.getId())))
                .orElseThrow(() -> new SiteNotFoundException(site));
    }

    @Transactional(readOnly = true)
    public List<ManagerPeerInfo> findOnlinePeers() {
        // The online set is read once, before the rows are loaded, and findOfflinePeers uses its
        // complement. Both exclude the local peer: for example, local A, online B and offline C
        // give [B] here and [C] there.
        Set<UUID> onlinePeers = managerStateRepo.findOnlinePeers();
        return repo.findAll().stream()
                .filter(m -> onlinePeers.contains(m.getId()))
                .filter(m -> !m.isLocal())
                .map(m -> m.toManagerPeerInfo()
                    .withPeerState(managerStateRepo.getState(m.getId())))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<ManagerPeerInfo> findOfflinePeers() {
        Set<UUID> onlinePeers = managerStateRepo.findOnlinePeers();
        return repo.findAll().stream()
                .filter(m -> !onlinePeers.contains(m.getId()))
                .filter(m -> !m.isLocal())
                .map(m -> m.toManagerPeerInfo()
                    .withPeerState(managerStateRepo.getState(m.getId())))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public UserDetails find(X509Certificate cert) {
        Optional<ManagerPeerInfo> peer = findPeer(cert);
        if (peer.isEmpty()) {
            // Returns null instead of throwing when no peer matches the certificate, including
            // when no thumbprint could be derived from it.
            return null;
        }

        return new ManagerPeerUserDetails(peer.get().id, peer.get().site);
    }
}
