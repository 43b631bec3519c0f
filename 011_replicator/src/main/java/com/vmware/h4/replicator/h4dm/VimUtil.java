/*
 * Fetches the CA certificates that a vCenter endpoint publishes as a zip archive. The archive is
 * downloaded over the REST client into memory and then read entry by entry. Only entries under
 * certs/lin/ that parse as X.509 certificates are returned, as text.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.util.CertUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VimUtil {
    private static final Logger log = LoggerFactory.getLogger(VimUtil.class);
    // The download verifies the server against the vCenter's certificates, as the lookup service lists them.
    private static final RestSettings settingsTemplate = new RestSettings(
            null,
            30000,
            2,
            new NoopHostnameVerifier(),
            null,
            null,
            null);
    private static final RestFactory factory = new RestFactory();

    public static List<String> getVimCaCerts(URI vimUri, X509Certificate[] vimCerts) {
        List<String> certs = new ArrayList<>();
        // The whole archive is buffered in memory before any entry is read.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (RestClient client = factory.acquire(settingsTemplate.withBaseUri(vimUri)
                    .withTrustManager(VcConnector.trustManager(vimCerts)))) {
                // The path is resolved against vimUri, which is set as the client's base URI
                // above.
                RequestHelper.downloadFileToOutputStream(client, "/certs/download.zip", null, baos);
            }
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(baos.toByteArray()));
                 InputStreamReader isr = new InputStreamReader(zis);
                 BufferedReader br = new BufferedReader(isr);
            ) {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Entries outside certs/lin/ are skipped, and their content is never read.
                    if (ze.getName().startsWith("certs/lin/")) {
                        // The reader stops at the end of the current entry; lines are joined with
                        // "\n", so a trailing newline is not kept.
                        String cert = br.lines().collect(Collectors.joining("\n"));
                        try {
                            // The parsed certificate is discarded; parsing serves only as
                            // validation, and entries that fail are logged at trace level and left
                            // out.
                            CertUtil.parseX509(cert);
                            certs.add(cert);
                        } catch (Exception e) {
                            log.trace("This ({}) is not a cert!", ze.getName(), e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures during the download or the unzip are rethrown unchecked. An archive
            // with no matching entries yields an empty list instead.
            throw new RuntimeException(e);
        }
        return certs;
    }
}
