/*
 * Registers the shared CertificateController as a REST controller here and wires its dependencies
 * through the constructor. The client certificate comes from the bean qualified as clientCert, and
 * the keystore path comes from the keystore.location property.
 */
package com.vmware.h4.manager.controller;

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
public class ManagerCertificateController extends CertificateController {

    public ManagerCertificateController(@Qualifier("clientCert") X509Certificate clientCert,
                                        @Value("${keystore.location}") String keystoreLocation,
                                        ClientCertificate clientCertificate,
                                        AppConfig appConfig,
                                        CertificateJobFactory certificateJobFactory,
                                        OsJobFactory osJobFactory) {
        // The superclass takes these arguments in a different order from this constructor, so
        // match them by type and name when editing.
        super(clientCert, certificateJobFactory, osJobFactory, keystoreLocation, clientCertificate, appConfig);
    }
}
