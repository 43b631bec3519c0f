/*
 * Extends the shared certificate controller for the replicator and adds one PUT endpoint that
 * regenerates the local certificate as a task. The constructor passes the client certificate, the
 * keystore location from configuration, the certificate and OS job factories and the app config to
 * the base class, in the base class's own parameter order. Regeneration then combines the base
 * class's osJobFactory and keystoreLocation with the field-injected JobFactory.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.controller.CertificateController;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.spring.config.AppConfig;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.util.ClientCertificate;

import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorCertificateController extends CertificateController {

  @Autowired
  protected JobFactory jobFactory;

  public ReplicatorCertificateController(@Qualifier("clientCert") X509Certificate clientCert,
                                         @Value("${keystore.location}") String keystoreLocation,
                                         ClientCertificate clientCertificate,
                                         CertificateJobFactory certificateJobFactory,
                                         AppConfig appConfig, OsJobFactory osJobFactory) {
    super(clientCert, certificateJobFactory, osJobFactory, keystoreLocation, clientCertificate, appConfig);
  }

  @RequestMapping(method = RequestMethod.PUT, value = "/config/certificate")
  public ApiTask<Void> regenerateLocalCertificate() {
    // The task is built from state held by the base class, so it uses the keystore location
    // injected at construction time.
    return jobFactory.regenerateReplicatorCertificate(osJobFactory, keystoreLocation);
  }
}
