package com.vmware.h4.cloud.va.certificate;

import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.tunnel.TunnelRegistrar;
import com.vmware.h4.common.va.certificate.ReplaceCertificateJob;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.config.AppConfig;
import com.vmware.util.ClientCertificate;
import com.vmware.va.exceptions.SharedCertificateException;

import java.security.cert.X509Certificate;

/**
 * Overrides the parent's validateCertificate() hook to prevent using a
 * certificate that is shared with a non-local peer site, as well as
 * onCertReplace() to update the tunnel API client with the new certificate.
 */
public class C4ReplaceCertificateJob extends ReplaceCertificateJob {
    protected final TunnelRegistrar tunnelRegistrar;
    protected final PeerRepo peerRepo;

    public C4ReplaceCertificateJob(byte[] rawKeystore, char[] password,
            ClientCertificate clientCertificate, AppConfig appConfig,
            JobEngine jobEngine, OsJobFactory osJobFactory,
            TunnelRegistrar tunnelRegistrar, PeerRepo peerRepo) {
        super(rawKeystore, password, clientCertificate, appConfig, jobEngine, osJobFactory);
        this.tunnelRegistrar = tunnelRegistrar;
        this.peerRepo = peerRepo;
    }

    /**
     * Rejects a certificate already known for a non-local peer. A certificate with no matching
     * peer, or one belonging to the local peer, is accepted.
     */
    protected void validateCertificate(X509Certificate certificate) {
        peerRepo.findPeer(certificate).ifPresent(peer -> {
            if (!peer.isLocal) {
                throw new SharedCertificateException();
            }
        });
    }
    
    /**
     * Runs after replacement so the tunnel API client presents the new certificate.
     */
    protected void onCertReplace(X509Certificate certificate) {
        tunnelRegistrar.updateApiClient(certificate);
    }
}
