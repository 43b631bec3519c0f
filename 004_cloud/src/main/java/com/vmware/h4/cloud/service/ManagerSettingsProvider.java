/*
 * Builds connection settings for the H4 manager at localhost:8044 and chooses which owner the
 * requests act for. Trust in the manager's TLS certificate comes from a certificate read by
 * running vmware-rpctool to fetch a guestinfo value. The resulting TrustManager is cached in a
 * volatile field and reused by every settings object until forgetLocalManagerCert clears it. After
 * that, the next call reads the certificate again.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.client.C4ManagerSettings;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.subprocess.Subprocess;
import com.vmware.util.ClientCertificate;

import java.io.IOException;
import java.util.UUID;

import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ManagerSettingsProvider {
    private static final Logger log = LoggerFactory.getLogger(ManagerSettingsProvider.class);

    private static final String RPCTOOL = "/usr/bin/vmware-rpctool";
    private static final String GET_MANAGER_CERT = "info-get guestinfo.manager.certificate";

    public static final String LOCAL_MANAGER_URL = "https://localhost:8044";

    private final H4SecurityHolder securityHolder;

    @Value("${manager.http.maxconn:50}")
    private int maxConn;
    @Value("${manager.http.timeout:30000}")
    private int timeoutMillis;

    @Autowired
    private ClientCertificate clientCertificate;
    /**
     * Null means not yet loaded, or discarded. The field is volatile so a value set or cleared on
     * one thread is seen by the others.
     */
    protected volatile TrustManager cachedManagerTrust = null;

    public ManagerSettingsProvider(H4SecurityHolder securityHolder) {
        this.securityHolder = securityHolder;
    }

    public C4ManagerSettings managerSettings() {
        // Admins act on behalf of __system
        String owner = securityHolder.isAdmin() ? "__system" : securityHolder.getPrincipal();
        return managerSettings(owner);
    }

    public C4ManagerSettings adminSettings() {
        return managerSettings("__system");
    }

    /**
     * Hostname checks are turned off with NoopHostnameVerifier, so the server is accepted based on
     * the trust manager built from the local manager certificate.
     */
    public C4ManagerSettings managerSettings(String owner) {
        return new C4ManagerSettings(UriHelper.mkUri(LOCAL_MANAGER_URL), timeoutMillis, maxConn, null,
                new NoopHostnameVerifier(), clientCertificate, trustManager(), null, new UUID(0, 0), owner);
    }

    protected TrustManager trustManager() {
        if (cachedManagerTrust != null) {
            return cachedManagerTrust;
        } else {
            cachedManagerTrust = new CustomTrustManager(new String[]{getLocalManagerCertificate()});
            return cachedManagerTrust;
        }
    }

    public String getLocalManagerCertificate() {
        try {
            // Output is trimmed so surrounding whitespace, such as a trailing newline, is not part
            // of the certificate. A failure to run the tool surfaces as an unchecked
            // RuntimeException.
            String cert = Subprocess.exec(new String[]{RPCTOOL, GET_MANAGER_CERT}).getStdout().trim();
            log.debug("Local site H4 Manager certificate: {}", cert);
            return cert;
        } catch (IOException e) {
            throw new RuntimeException("Could not retrieve local mgr thumbprint", e);
        }
    }

    /**
     * Call this after the manager certificate changes so the next trustManager() call rebuilds it.
     * Settings objects already created keep the trust manager they were given.
     */
    public void forgetLocalManagerCert() {
        cachedManagerTrust = null;
    }
}
