/*
 * Reads, replaces and regenerates the appliance certificate. Reading passes the certificate given
 * at construction to CertificateJobFactory. Replacement and regeneration return asynchronous tasks
 * from the same factory, and each is given the OS job factory; replacement also receives the
 * client certificate helper and the app configuration. Request input is checked and converted
 * before the factory is called, so an empty upload fails without starting a task.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.va.certificate.CertificateJobFactory;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.spring.config.AppConfig;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.util.ClientCertificate;
import com.vmware.va.certificate.CertificateResponse;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class CertificateController extends H4BaseController {

    /**
     * Assigned only in the constructor and never changed by this class, so getLocalCertificate
     * reports this certificate.
     */
    private X509Certificate clientCert;
    protected final CertificateJobFactory certificateJobFactory;
    protected final OsJobFactory osJobFactory;
    protected final String keystoreLocation;
    private final ClientCertificate clientCertificate;
    private final AppConfig appConfig;

    public CertificateController(X509Certificate clientCert, CertificateJobFactory certificateJobFactory,
            OsJobFactory osJobFactory, String keystoreLocation, ClientCertificate clientCertificate, AppConfig appConfig) {
        this.clientCert = clientCert;
        this.certificateJobFactory = certificateJobFactory;
        this.osJobFactory = osJobFactory;
        this.keystoreLocation = keystoreLocation;
        this.clientCertificate = clientCertificate;
        this.appConfig = appConfig;
    }

    /** Get certificate from local certificate store
     */
    @RequestMapping(method = RequestMethod.GET, value = "/config/certificate")
    public CertificateResponse getLocalCertificate() throws CertificateEncodingException, InvalidNameException {
        // Encoding and name-parsing errors from the factory propagate to the caller as checked
        // exceptions.
        return certificateJobFactory.getLocalCertificate(this.clientCert);
    }

    /**
     * Async endpoint to replace local certificate
     * by uploading a keystore file in the request body,
     * with its password in header as Secret.
     */
    @H4RequestMapping(method = RequestMethod.POST, value = "/config/certificate")
    public ApiTask<Void> uploadCert(@RequestHeader(name = "Secret", required = false) String password,
            @RequestBody byte[] file) {
        // Arguments are evaluated left to right, so certBytes rejects an empty body before the
        // password is converted or any task is created.
        return certificateJobFactory.replaceCertificate(
                certBytes(file),
                certPassword(password),
                clientCertificate,
                appConfig,
                osJobFactory);
    }

    /**
     * Async endpoint to regenerate local certificate
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/config/certificate")
    public ApiTask<Void> regenerateLocalCertificate () {
        // Uses the keystore location given at construction; no request input is involved.
        return certificateJobFactory.regenerateCertificate(osJobFactory, keystoreLocation);
    }

    private char[] certPassword(String password) {
        // The Secret header is optional, so a missing header becomes a null char array rather than
        // an empty one.
        return password == null ? null : password.toCharArray();
    }

    private byte[] certBytes(byte[] file) {
        // A null or zero-length body, such as a POST with no content, is rejected as BadUserInput
        // for the file field.
        if (file == null || file.length == 0) {
            throw new BadUserInput("file", "null");
        }
        return file;
    }
}
