/*
 * Maps stored manager entities to ManagerPeer values and serves as the client-certificate lookup
 * used for authentication. A certificate is hashed with each configured algorithm in turn and
 * matched against stored thumbprints. It also edits manager connection details and sorts managers
 * into online or offline using the peer state repository's online set. It also records the API
 * version negotiated for a manager. Each public method runs in a Spring transaction, read-only for
 * lookups, and the update methods change the loaded entity in place without calling save.
 */
package com.vmware.h4.replicator.repo;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.exceptions.ManagerNotFoundException;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.model.AuthenticatedUserDetails;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ManagerRepo implements ClientCertRepo {
    private static final Logger log = LoggerFactory.getLogger(ManagerRepo.class);

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    @Autowired
    protected PeerStateRepo stateRepo;

    @Autowired
    protected ManagerRepository repo;

    @Transactional(readOnly = true)
    public List<ManagerPeer> findAll() {
        return repo.findAll().stream()
                .map(m -> m.toManager())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Optional<ManagerPeer> findById(UUID id) {
        // The lookup result is wrapped with ofNullable, so a missing manager becomes an empty
        // Optional.
        return Optional.ofNullable(repo.findByInstanceId(id)).map(e -> e.toManager());
    }

    @Transactional
    public void add(ManagerPeer newPeer) {
        repo.save(new ManagerEntity(newPeer));
    }

    @Transactional
    public void updateManagerDetails(UUID managerId, ManagerDetails managerDetails) {
        // Only non-null fields of the details are applied, so a null field keeps the stored value
        // and this call cannot clear a field.
        ManagerEntity manager = repo.findByInstanceId(managerId);
        if (manager == null) {
            log.warn("Unable to update the certificate of an unknown manager {} with {}", managerId, managerDetails);
            throw new ManagerNotFoundException(managerId.toString());
        }
        if (managerDetails.apiUrl != null) {
            manager.setApiUrl(managerDetails.apiUrl);
        }
        if (managerDetails.apiThumbprint != null) {
            // The thumbprint string is passed through parseSha before it is stored, rather than
            // stored as given.
            manager.setCertThumbprint(hashUtil.parseSha(managerDetails.apiThumbprint));
        }
        if (managerDetails.localUser != null) {
            manager.setLocalUser(managerDetails.localUser);
        }
        if (managerDetails.localPassword != null) {
            manager.setLocalPassword(managerDetails.localPassword);
        }
    }

    @Transactional
    public void remove(UUID managerId) {
        repo.deleteById(managerId);
    }

    @Transactional(readOnly = true)
    public ManagerPeer findPeer(X509Certificate cert) {
        byte[] certBytes;
        // An encoding failure is logged and treated as an unknown peer, returning null instead of
        // propagating.
        try {
            certBytes = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            log.warn("Bad certificate passed to ManagerRepo::findPeer");
            return null;
        }
        // Tries the hash utility's algorithms in order and returns the first manager whose stored
        // thumbprint equals the hash, so a thumbprint stored with any of them matches.
        for (String algo : hashUtil.algos) {
            String certThumbprint = hashUtil.sha(certBytes, algo);
            ManagerEntity peer = repo.findByCertThumbprint(certThumbprint);
            if (peer != null) {
                return peer.toManager();
            }
        }
        // Reaching here means no algorithm matched, so the certificate is logged in readable form
        // and null tells the caller the peer is unknown.
        log.warn("Unrecognized peer certificate:{}{}", System.lineSeparator(), CertUtil.toHumanFriendlyString(cert));
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public UserDetails find(X509Certificate cert) {
        // Unknown certificates give null, and a known peer is wrapped as authenticated user
        // details.
        ManagerPeer peer = findPeer(cert);
        if (peer == null) {
            return null;
        }
        return new AuthenticatedUserDetails(peer);
    }

    @Transactional(readOnly = true)
    public List<ManagerPeer> findByOwner(String owner) {
        // A null owner means no filter and returns every manager, the same as findAll.
        if (owner == null) {
            return repo.findAll().stream()
                    .map(m -> m.toManager())
                    .collect(Collectors.toList());
        } else {
            return repo.findByOwner(owner).stream()
                    .map(m -> m.toManager())
                    .collect(Collectors.toList());
        }
    }

    @Transactional(readOnly = true)
    public List<ManagerPeer> findOfflineManagers() {
        // Offline means any stored manager whose instance id is absent from the online set.
        Set<UUID> onlineManagers = stateRepo.findOnlinePeers();
        return repo.findAll().stream()
                .filter(m -> !onlineManagers.contains(m.getInstanceId()))
                .map(m -> m.toManager())
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<ManagerPeer> findOnlineManagers() {
        Set<UUID> onlinePeers = stateRepo.findOnlinePeers();
        // The online set is read separately from findOfflineManagers, so two calls need not split
        // the managers cleanly if peer state changes between them.
        return repo.findAll().stream()
                .filter(m -> onlinePeers.contains(m.getInstanceId()))
                .map(m -> m.toManager())
                .collect(Collectors.toList());
    }

    @Transactional
    public void updateApiVersion(UUID id, String apiVersion) {
        Optional<ManagerEntity> peer = repo.findById(id);
        // An unknown id is ignored without error, and the raw version string is negotiated to an
        // ApiVersion before it is stored.
        peer.ifPresent(p -> p.setApiVersion(ApiVersion.negotiateVersion(apiVersion)));
    }
}
