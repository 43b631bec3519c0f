/*
 * Registers one API client certificate from a properties file at startup. After Spring injects the
 * repository and hash helper, the post-construct method picks the file, reads the client id and
 * Base64 certificate, and passes both to the repository's add-or-update. Nothing here stops
 * startup: every failure is only logged, as skipped or as an error.
 */
package com.vmware.h4.clientauth.config;

import com.vmware.h4.clientauth.ApiClientAuthRepo;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.spring.config.AppConfig;
import com.vmware.util.HashUtil;

import java.io.File;
import java.util.Base64;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Grants API access to clients authenticated by client certificates.
 */
public class ApiClientAuthentication {
    private static final Logger log = LoggerFactory.getLogger(ApiClientAuthentication.class);
    public static final File DEFAULT_CONFIG_FILE = new File(AppConfig.DEFAULT_CONFIG_FOLDER, "api-client.properties");

    @Autowired
    protected ApiClientAuthRepo clientAuthRepo;
    @Autowired
    protected HashUtil hashUtil;

    /**
     * Runs once after injection. A blank id or certificate is logged as skipped; a later failure
     * is logged with its cause. Startup continues in either case.
     */
    @PostConstruct
    public void apiClientAuthentication() {
        boolean configured = false;
        try {
            AppConfig authConfig = new AppConfig(defaultConfigFileLocation());
            authConfig.load();
            String clientId = (String) authConfig.getProperty("api.client.id");
            String clientCert = (String) authConfig.getProperty("api.client.certificate");
            // A blank id or certificate throws while configured is still false, so the catch block
            // logs it as skipped. A failure to load the file is logged as skipped in the same way.
            if (clientId == null || clientId.trim().isEmpty()
                    || (clientCert == null || clientCert.trim().isEmpty())) {
                // no client configured, skip
                throw new Exception();
            }
            // Set before the repository call, so a repository failure or a bad Base64 decode below
            // is logged as an error with its cause.
            configured = true;
            // update/add client cert thumbprint
            clientAuthRepo.addOrUpdate(new RegisterClientAuthRequest(clientId, clientCert));
            if (log.isInfoEnabled()) {
                // for logging also, get the cert's SHA
                String sha = hashUtil.sha256(Base64.getDecoder().decode(clientCert));
                log.info("Granted API access to client: {}, {}", clientId, sha);
            }
        } catch (Exception e) {
            if (!configured) {
                log.info("[SKIPPED] Grant API access to clients authenticated by client certificate.");
            } else {
                log.error("Failed to grant API access to clients authenticated by client certificate.", e);
            }
        }
    }

    protected static File defaultConfigFileLocation() {
        String location = System.getProperty("authentication.location");
        if (StringUtils.isBlank(location)) {
            return DEFAULT_CONFIG_FILE;
        }

        File result = new File(location);
        // A missing path, a directory or an unreadable file falls back to the default file instead
        // of failing.
        if (!result.isFile() || !result.canRead()) {
            return DEFAULT_CONFIG_FILE;
        }

        return result;
    }
}
