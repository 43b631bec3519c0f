/*
 * After the parent job regenerates the client certificate, the onCertRegen hook rereads the
 * keystore and hands the new certificate to the tunnel registrar. The constructor saves the
 * keystore type, path, passwords and alias from the current client certificate. The regenerated
 * keystore is later reopened with those same values.
 */
package com.vmware.h4.cloud.va.certificate;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.tunnel.TunnelRegistrar;
import com.vmware.h4.common.va.certificate.RegenerateCertificateJob;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.util.ClientCertificate;

import java.security.cert.X509Certificate;

/**
 * Overrides the parent's onCertRegen() hook to update the tunnel API client
 * with the newly generated certificate.
 */
public class C4RegenerateCertificateJob extends RegenerateCertificateJob {
    protected TunnelRegistrar tunnelRegistrar;
    protected String keystoreType;
    protected String keystoreLocation;
    protected String keystorePassword;
    protected String keyAlias;
    protected String keyPassword;

    public C4RegenerateCertificateJob(JobEngine jobEngine, OsJobFactory osJobFactory,
            TunnelRegistrar tunnelRegistrar, ClientCertificate clientCertificate) {
        super(jobEngine, osJobFactory, clientCertificate.getKeystorePath());
        this.tunnelRegistrar = tunnelRegistrar;

        // These values must still open the regenerated keystore, since getNewCertificate reopens
        // it with exactly these settings.
        this.keystoreType = clientCertificate.getKeystore().getType();
        this.keystoreLocation = clientCertificate.getKeystorePath();
        this.keystorePassword = clientCertificate.getKeystorePass();
        this.keyAlias = clientCertificate.getKeystoreAlias();
        this.keyPassword = clientCertificate.getKeyPass();
    }

    /**
     * If the new certificate cannot be read, the hook fails with GenericServerException before the
     * registrar is called.
     */
    protected void onCertRegen() {
        tunnelRegistrar.updateApiClient(getNewCertificate());
    }

    /**
     * Builds a new ClientCertificate from the saved settings rather than reusing one made before
     * regeneration. Any exception, including a ClassCastException for a non-X.509 entry, is logged
     * and replaced by GenericServerException.
     */
    protected X509Certificate getNewCertificate() {
        try {
            ClientCertificate clientCertificate = new ClientCertificate(keystoreLocation,
                    keystorePassword, keyPassword, keystoreType, keyAlias);
            return (X509Certificate) clientCertificate.getKeystore().getCertificate(keyAlias);
        } catch (Exception e) {
            log.warn("Failed to parse the newly generated certificate.", e);
            throw new GenericServerException();
        }
    }
}
