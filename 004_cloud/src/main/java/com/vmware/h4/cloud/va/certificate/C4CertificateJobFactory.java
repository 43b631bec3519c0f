/*
 * Supplies cloud-side certificate jobs to the shared certificate job factory. Both the regenerate
 * and replace jobs it creates pass the new certificate to the tunnel registrar. The replace job
 * also checks peer sites before accepting a certificate. The job engine comes from the parent,
 * while the tunnel registrar, client certificate and peer repository are held here and handed to
 * each new job.
 */
package com.vmware.h4.cloud.va.certificate;

import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.tunnel.TunnelRegistrar;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.certificate.RegenerateCertificateJob;
import com.vmware.h4.common.va.certificate.ReplaceCertificateJob;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.util.ClientCertificate;

/**
 * Gathers custom parameters needed for regeneration and replacement of the
 * client certificate and creates the corresponding jobs.
 */
public class C4CertificateJobFactory extends CertificateJobFactory {
    protected final TunnelRegistrar tunnelRegistrar;
    protected final ClientCertificate clientCertificate;
    protected final PeerRepo peerRepo;

    public C4CertificateJobFactory(JobEngine jobEngine, SecurityHolder securityHolder,
            TaskToApiTaskConverter taskToApiTaskConverter, TunnelRegistrar tunnelRegistrar,
            ClientCertificate clientCertificate, PeerRepo peerRepo) {
        super(jobEngine, securityHolder, taskToApiTaskConverter);
        this.tunnelRegistrar = tunnelRegistrar;
        this.clientCertificate = clientCertificate;
        this.peerRepo = peerRepo;
    }

    /**
     * The regenerate job reads the keystore path, type, passwords and alias from this factory's
     * client certificate field.
     */
    protected RegenerateCertificateJob regenerateCertificateJob(OsJobFactory osJobFactory, String keystoreLocation) {
        return new C4RegenerateCertificateJob(jobEngine,
                osJobFactory, tunnelRegistrar, clientCertificate);
    }

    /**
     * The replace job receives the clientCertificate parameter, not the factory's field. The peer
     * repository lets that job refuse a certificate already held by a non-local peer.
     */
    protected ReplaceCertificateJob replaceCertificateJob(byte[] rawKeystore, char[] password,
            ClientCertificate clientCertificate, AppConfig appConfig, OsJobFactory osJobFactory) {
        return new C4ReplaceCertificateJob(rawKeystore, password,
                clientCertificate, appConfig, jobEngine,
                osJobFactory, tunnelRegistrar, peerRepo);
    }
}
