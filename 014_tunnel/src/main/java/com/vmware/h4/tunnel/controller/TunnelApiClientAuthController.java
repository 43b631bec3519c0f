/*
 * Manages API client registrations tied to client certificates. Registering requires a Secret
 * header whose value is authenticated as the root account's password before the request is added.
 * An update passes its body to the same add call. Removal takes the caller's own TLS client
 * certificate, Base64-encodes its DER bytes and removes matching registrations. A missing
 * certificate, or nothing removed, ends in NotAuthenticatedException.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.clientauth.ApiClientAuthService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.common.controller.H4BaseController;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.h4.exceptions.common.InvalidPasswordException;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationFilter;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelApiClientAuthController extends H4BaseController {

    private static final Logger log = LoggerFactory.getLogger(TunnelApiClientAuthController.class);

    @Autowired
    protected ApiClientAuthService apiClientAuthService;

    @Autowired
    protected AppliancePasswordHelper passwordHelper;

    /**
     * The header is required by the mapping, so a request without it fails in Spring before this
     * method is reached. The blank check here catches values that are empty or whitespace only.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/api-client-auth")
    public ApiClientAuth register(@RequestHeader("Secret") String secret,
                                  @Validated @RequestBody RegisterClientAuthRequest request) {
        // explicitly check the header and throw a custom exception
        if (StringUtils.isBlank(secret)) {
            log.warn("Missing Config-Secret header!");
            throw new InvalidPasswordException();
        }
        // The secret is checked as the password of the root account before add runs.
        passwordHelper.authenticate("root", secret);
        return apiClientAuthService.add(request);
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/api-client-auth")
    public ApiClientAuth update(@Validated @RequestBody RegisterClientAuthRequest updateRequest) {
        return apiClientAuthService.add(updateRequest);
    }

    @H4RequestMapping(method = RequestMethod.DELETE, value = "/api-client-auth")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void remove(HttpServletRequest request) {
        // The certificates come from the request through the client-certificate filter. The first
        // entry is taken as the caller's own certificate.
        X509Certificate[] certs = ClientCertAuthenticationFilter.getCertificates(request);
        if (certs == null || certs.length == 0) {
            throw new NotAuthenticatedException();
        }
        byte[] certBytes;
        try {
            // getEncoded returns the certificate's DER encoding, which is the form that is then
            // Base64-encoded.
            certBytes = certs[0].getEncoded();
        } catch (CertificateEncodingException e) {
            // certificate cannot be encoded, nothing to remove
            return;
        }
        // The standard encoder writes padded Base64 with no line breaks. This string is the value
        // removeByClientCert matches on.
        String encodedCert = Base64.getEncoder().encodeToString(certBytes);
        int removedCerts = apiClientAuthService.removeByClientCert(encodedCert);
        // Zero removals are answered the same way as a missing certificate, so an unregistered
        // certificate cannot be told apart from none.
        if (removedCerts == 0) {
            throw new NotAuthenticatedException();
        }
    }
}
