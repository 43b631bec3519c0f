/*
 * Builds the local Data Mover connection settings from the runtime endpoint configuration and from
 * properties: an optional instance id, a maximum connection count (default 20) and a timeout in
 * milliseconds (default 30000). Trust is limited to the Data Mover's own certificate, and hostname
 * verification is turned off.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.h4dm.model.DmEndpoints;
import com.vmware.h4dm.client.DataMoverSettings;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataMoverSettingsProvider {
   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected DataMoverCertProvider certProvider;

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;

   @Value("${h4dm.id:}")
   private String dataMoverInstanceId;

   @Value("${h4dm.http.maxconn:20}")
   private int maxConn;

   @Value("${h4dm.http.timeout:30000}")
   private int timeoutMillis;

   public DataMoverSettings mkSettings() {
      // A blank h4dm.id leaves the id null, while a non-blank value that is not a UUID makes
      // UUID.fromString throw IllegalArgumentException.
      UUID id = StringUtils.isBlank(dataMoverInstanceId) ? null : UUID.fromString(dataMoverInstanceId);
      DmEndpoints dmEndpoints = runtimeConfig.h4dmEndpoints();
      URI uri = UriHelper.mkUri(dmEndpoints.address, dmEndpoints.port);
      // Calls refreshCertAndGet rather than getCert, so each call runs the rpctool subprocess
      // again. If loading fails, the trust manager's array holds a null entry.
      return new DataMoverSettings(uri, timeoutMillis, maxConn, null, new NoopHostnameVerifier(), null, new CustomTrustManager(new String[]{certProvider.refreshCertAndGet()}), id);
   }
}
