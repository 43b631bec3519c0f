/*
 * Makes the shared certificate controller a REST controller in this application and wires its
 * dependencies from the Spring context.
 */
package com.vmware.h4.cloud.controller;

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
public class C4CertificateController extends CertificateController {

    /**
     * The client certificate bean is chosen by the "clientCert" qualifier, and the keystore path
     * comes from the keystore.location property. The super call passes the arguments in a
     * different order from this parameter list, so any change must follow the parent's signature.
     */
    public C4CertificateController(@Qualifier("clientCert") X509Certificate clientCert,
                                   @Value("${keystore.location}") String keystoreLocation,
                                   CertificateJobFactory certificateJobFactory,
                                   AppConfig appConfig,
                                   ClientCertificate clientCertificate,
                                   OsJobFactory osJobFactory) {
        super(clientCert, certificateJobFactory, osJobFactory, keystoreLocation, clientCertificate, appConfig);
    }
}
