/*
 * Stores and reads paired cloud records for the on-prem side, converting between CloudDetails and
 * CloudEntity rows. Every read builds CloudDetails with the local tunnel endpoint fetched from
 * TunnelSettingsProvider at call time, so the address and port returned are the current ones, not
 * stored values. Saving links the record to the ManagerEntity with the same id and keeps
 * replicator ids as one comma-joined string. update changes the loaded entity in place inside a
 * transaction and reports whether anything that affects replication changed.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.replicator.api.exceptions.CloudNotFoundException;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.model.CloudEntity;
import com.vmware.h4.replicator.model.CloudRepository;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("onprem")
public class CloudRepo {

    @Autowired
    protected CloudRepository cloudRepository;

    @Autowired
    protected ManagerRepository managerRepository;

    @Autowired
    protected TunnelSettingsProvider tunnelSettingsProvider;

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    /**
     * Same lookup as findById, but a missing record becomes CloudNotFoundException carrying the id
     * as text.
     */
    public CloudDetails getById(UUID cloudId) {
        return findById(cloudId).orElseThrow(() -> new CloudNotFoundException(cloudId+""));
    }

    public Optional<CloudDetails> findById(UUID cloudId) {
        Endpoint tunnelEndpoint = tunnelSettingsProvider.getTunnelEndpoint();
        return cloudRepository.findById(cloudId).map(ce -> ce.toCloudDetails(tunnelEndpoint.address, tunnelEndpoint.port));
    }

    public void saveCloudDetails(CloudDetails cloudDetails, List<UUID> cloudReplicatorIds) {
        // The manager must already exist under the cloud's id; if it does not, the same not-found
        // exception as for a missing cloud is raised.
        ManagerEntity manager = managerRepository.findById(cloudDetails.id).orElseThrow(() -> new CloudNotFoundException(cloudDetails.id+""));
        // Two ids join as "id1,id2"; an empty list gives an empty string.
        String replicatorIds = cloudReplicatorIds.stream().map(id -> id.toString()).collect(Collectors.joining(","));
        // When the list field is null, this falls back to a one-element list holding the single
        // remoteTunnelCertificate, so details that set only that field still save.
        List<String> remoteTunnelCertificates = cloudDetails.remoteTunnelCertificates != null ? cloudDetails.remoteTunnelCertificates : Collections.singletonList(cloudDetails.remoteTunnelCertificate);
        CloudEntity cloudEntity = new CloudEntity(
                cloudDetails.id,
                manager,
                cloudDetails.apiUrl,
                cloudDetails.thumbprint,
                cloudDetails.cloudId.toString(),
                cloudDetails.cloudSite,
                cloudDetails.cloudSiteDescription,
                cloudDetails.cloudOrg,
                cloudDetails.onpremDataCap,
                cloudDetails.requireOnpremAuth,
                cloudDetails.allowLogCollectionFromCloud,
                cloudDetails.vcenterSite,
                cloudDetails.vcenterSiteDescription,
                cloudDetails.remoteTunnelAddress,
                cloudDetails.remoteTunnelPort,
                remoteTunnelCertificates,
                replicatorIds
        );
        cloudRepository.save(cloudEntity);
    }

    @Transactional
    public boolean update(UUID cloudId, String managerCertificate, List<String> tunnelCertificates, List<UUID> cloudReplicatorIds, Long onpremDataCap) {
        String replicatorIds = cloudReplicatorIds.stream().map(id -> id.toString()).collect(Collectors.joining(","));
        CloudEntity cloudEntity = cloudRepository.findById(cloudId).orElseThrow(() -> new CloudNotFoundException(cloudId + ""));
        // The manager's stored thumbprint becomes the SHA-256 of the decoded manager certificate;
        // this change is not counted in the returned flag.
        String managerSha = hashUtil.sha256(CertUtil.decodeCert(managerCertificate));
        // Old values are captured before the setters below overwrite them, because the comparison
        // at the end needs both the old and the new values.
        List<String> oldTunnelCert = cloudEntity.getRemoteTunnelCertificates();
        Set<UUID> oldReplicatorIds = new HashSet<>(cloudEntity.parseReplicatorIds());
        Long oldOnpremDataCap = cloudEntity.getOnpremDataCap();
        cloudEntity.getManager().setCertThumbprint(managerSha);
        cloudEntity.setRemoteTunnelCertificates(tunnelCertificates);
        cloudEntity.setReplicatorIds(replicatorIds);
        // No explicit save follows; the changes are made on the loaded entity within this
        // @Transactional method.
        cloudEntity.setOnpremDataCap(onpremDataCap);

        // Certificates are compared as sets of parsed X509Certificate objects, so differences in
        // list order or duplicate entries do not count as a change.
        Set<X509Certificate> oldCerts = oldTunnelCert.stream().map(CertUtil::parseX509).collect(Collectors.toSet());
        Set<X509Certificate> newCerts = tunnelCertificates.stream().map(CertUtil::parseX509).collect(Collectors.toSet());
        // Ids are compared as sets: old [A,B] and new [B,A] match, so reordering alone does not
        // make the result true.
        boolean replicatorIdsMatch = new HashSet<>(cloudReplicatorIds).equals(oldReplicatorIds);
        boolean remoteTunnelCertsMatch = newCerts.equals(oldCerts);
        boolean onpremDataCapsMatch = oldOnpremDataCap.equals(onpremDataCap);

        // True when the replicator ids, the tunnel certificates or the data cap differ from
        // before.
        return !replicatorIdsMatch || !remoteTunnelCertsMatch || !onpremDataCapsMatch;
    }

    @Transactional
    public void delete(UUID cloudId) {
        cloudRepository.deleteById(cloudId);
    }

    public List<CloudDetails> findAll() {
        Endpoint tunnelEndpoint = tunnelSettingsProvider.getTunnelEndpoint();
        // One endpoint lookup serves all records, so every returned entry carries the same tunnel
        // address and port.
        return cloudRepository.findAll().stream().map(c -> c.toCloudDetails(tunnelEndpoint.address, tunnelEndpoint.port)).collect(Collectors.toList());
    }

}
