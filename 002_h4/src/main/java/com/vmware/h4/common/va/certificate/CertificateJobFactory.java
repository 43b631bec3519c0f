/*
 * Builds the certificate jobs and runs them through the job engine as the current principal, then
 * converts the engine's result into an API task. Each public job method gets its job from a
 * protected factory method, which a subclass can override to supply other job instances. The
 * engine, principal holder and converter are shared by every job built here. Reading the local
 * certificate uses no job: it parses the given certificate into details and pairs them with its
 * encoded bytes.
 */
package com.vmware.h4.common.va.certificate;

import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.util.ClientCertificate;
import com.vmware.va.certificate.CertificateResponse;
import com.vmware.va.certificate.X509CertDetails;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;

import org.apache.commons.codec.binary.Base64;

public class CertificateJobFactory {
   protected final JobEngine jobEngine;
   protected final SecurityHolder securityHolder;
   protected final TaskToApiTaskConverter taskToApiTaskConverter;

   public CertificateJobFactory(JobEngine jobEngine, SecurityHolder securityHolder, TaskToApiTaskConverter taskToApiTaskConverter) {
      this.jobEngine = jobEngine;
      this.securityHolder = securityHolder;
      this.taskToApiTaskConverter = taskToApiTaskConverter;
   }

   public ApiTask<Void> regenerateCertificate(OsJobFactory osJobFactory, String keystoreLocation) {
      // The principal is read from the security holder at submission time, so the job is executed
      // for the calling user.
      return taskToApiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(), regenerateCertificateJob(osJobFactory, keystoreLocation)));
   }

   protected RegenerateCertificateJob regenerateCertificateJob(OsJobFactory osJobFactory, String keystoreLocation) {
      return new RegenerateCertificateJob(jobEngine, osJobFactory, keystoreLocation);
   }

   /**
    * The job keeps a reference to the same password array rather than a copy, so the array must
    * not be cleared or changed before the job has loaded the keystore.
    */
   public ApiTask<Void> replaceCertificate(byte[] rawKeystore,
                                           char[] password,
                                           ClientCertificate clientCertificate,
                                           AppConfig appConfig,
                                           OsJobFactory osJobFactory) {
      return taskToApiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(), replaceCertificateJob(rawKeystore, password, clientCertificate, appConfig, osJobFactory)));
   }

   protected ReplaceCertificateJob replaceCertificateJob(byte[] rawKeystore, char[] password, ClientCertificate clientCertificate, AppConfig appConfig, OsJobFactory osJobFactory) {
      return new ReplaceCertificateJob(rawKeystore, password, clientCertificate, appConfig, jobEngine, osJobFactory);
   }

   public CertificateResponse getLocalCertificate(X509Certificate clientCert) throws CertificateEncodingException,
                                                                                     InvalidNameException {
      X509CertDetails details = X509CertDetails.fromX509Certificate(clientCert);
      // The response pairs the parsed details with the certificate's DER encoding as a Base64
      // string.
      return new CertificateResponse(details, Base64.encodeBase64String(clientCert.getEncoded()));
   }
}
