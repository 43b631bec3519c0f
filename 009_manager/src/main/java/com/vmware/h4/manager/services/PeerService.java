/*
 * Keeps peer site records in the repository and turns database uniqueness failures into
 * peer-specific errors. At startup, when a local site is configured, its record is stored from
 * runtime settings. The add, addOnprem, updateOnpremPeer and update methods each wrap their
 * repository call in a supplier. Each hands that supplier to modifyPeer together with whichever
 * thumbprint, tunnel certificate and site name it has, so constraint violations are translated in
 * one place.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.DuplicatePeerCertificate;
import com.vmware.h4.exceptions.common.DuplicatePeerSitename;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.http.UriHelper;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
public class PeerService {
    @Autowired
    protected PeerRepo repo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Runs once after injection, before the bean serves calls, and writes nothing when no local
     * site is configured. The management and API endpoints are rebuilt as URI strings from the
     * public address and port pairs. The local peer record is therefore written from the current
     * runtime config on every start.
     */
    @PostConstruct
    public void setupLocalPeer() {
        // if local site is configured, save the peer site config into db
        if (runtimeConfig.isLocalSiteConfigured())
            repo.addOrUpdatePeer(runtimeConfig.instanceUuid(),
                                 runtimeConfig.localSite(),
                                 UriHelper.mkUri(runtimeConfig.getMgmtPublicAddress(),
                                       runtimeConfig.getMgmtPublicPort()).toString(),
                                 UriHelper.mkUri(runtimeConfig.getApiPublicAddress(),
                                       runtimeConfig.getApiPublicPort()).toString(),
                                 runtimeConfig.getLocalSha256Thumbprint(),
                                 "",
                                 true,
                                 "4.7",
                                 runtimeConfig.isProviderDeployment());
    }

    public ManagerPeerInfo add(UUID id, UpdateSiteRequest peerRequest) {
        // Only the request's API thumbprint is supplied for error mapping; the tunnel certificate
        // and site name arguments are null here.
        return modifyPeer(() -> repo.add(id, peerRequest), peerRequest.apiThumbprint, null, null);
    }

    public ManagerPeerInfo addOnprem(UUID id,
                                     String site,
                                     String mgmtEndpoint,
                                     String certThumbprint,
                                     String description,
                                     String peerTunnelCert) {
        return modifyPeer(() -> repo.addOnprem(id, site, mgmtEndpoint, certThumbprint, description, peerTunnelCert),
                          certThumbprint,
                          peerTunnelCert,
                          site);
    }

    public ManagerPeerInfo updateOnpremPeer(UUID id,
                                            String site,
                                            String certThumbprint,
                                            String description,
                                            String peerTunnelCert) {
        return modifyPeer(() -> repo.updateOnprem(id, site, certThumbprint, description, peerTunnelCert),
                          certThumbprint,
                          peerTunnelCert,
                          site);
    }

    public ManagerPeerInfo update(UUID id,
                                  String site,
                                  String mgmtEndpoint,
                                  boolean isProviderDeployment,
                                  String tunnelCert,
                                  UUID remoteId) {
        // No thumbprint is supplied because this repository call takes none; only tunnel
        // certificate and site name clashes get a value to report.
        return modifyPeer(() -> repo.update(id, site, mgmtEndpoint, isProviderDeployment, tunnelCert, remoteId),
                          null,
                          tunnelCert,
                          site);
    }

    /**
     * Runs op and returns its result. A DataIntegrityViolationException is inspected only when its
     * cause is Hibernate's ConstraintViolationException. uk_peer_thumbprint and
     * uk_peer_tunnel_cert both become DuplicatePeerCertificate carrying the matching certificate
     * value, and uk_peer_sitename becomes DuplicatePeerSitename. Any other constraint, or a
     * violation with another cause, is rethrown unchanged. Renaming a constraint in the schema
     * requires updating these strings.
     */
    public ManagerPeerInfo modifyPeer(Supplier<ManagerPeerInfo> op,
                                      String certThumbprint,
                                      String peerTunnelCert,
                                      String site) {
        try {
            return op.get();
        } catch (DataIntegrityViolationException e) {
            // check if the reason is a duplicate certificate or site name
            if (e.getCause() instanceof ConstraintViolationException) {
                String c = ((ConstraintViolationException) e.getCause()).getConstraintName();
                if ("uk_peer_thumbprint".equals(c)) {
                    throw new DuplicatePeerCertificate(certThumbprint);
                }

                if ("uk_peer_tunnel_cert".equals(c)) {
                    throw new DuplicatePeerCertificate(peerTunnelCert);
                }

                if ("uk_peer_sitename".equals(c)) {
                    throw new DuplicatePeerSitename(site);
                }
            }

            throw e;
        }
    }

    /**
     * Delegates removal straight to the repository, with no constraint mapping, and returns its
     * Optional result as-is.
     */
    public Optional<ManagerPeerInfo> delete(UUID id) {
        return repo.remove(id);
    }
}
