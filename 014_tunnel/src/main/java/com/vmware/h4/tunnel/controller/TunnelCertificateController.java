/*
 * Connects the shared certificate controller to this service's beans. These are the "clientCert"
 * certificate bean, the keystore.location path, the ClientCertificate helper, both job factories
 * and AppConfig.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.controller.CertificateController;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.spring.config.AppConfig;
import com.vmware.util.ClientCertificate;

import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelCertificateController extends CertificateController {
    /**
     * The parameter order here differs from the base constructor's, which takes the keystore
     * location fourth.
     */
    public TunnelCertificateController(@Qualifier("clientCert")X509Certificate clientCert, @Value("${keystore.location}") String keystoreLocation,
                                       ClientCertificate clientCertificate,
                                       CertificateJobFactory certificateJobFactory, OsJobFactory osJobFactory,
                                       AppConfig appConfig) {
        super(clientCert, certificateJobFactory, osJobFactory, keystoreLocation, clientCertificate, appConfig);
    }
}
