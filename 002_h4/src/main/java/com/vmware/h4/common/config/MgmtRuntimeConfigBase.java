/*
 * Adds the management API endpoint, its public-facing counterpart and the local site name to the
 * shared runtime configuration. Each endpoint sits in an AtomicReference and is swapped for
 * whatever Endpoint its update function returns. Getters fall back to defaults when a port is
 * unset or not positive. Every other setting goes unchanged to RuntimeConfigBase.
 */
package com.vmware.h4.common.config;

import com.vmware.h4.common.model.Endpoint;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for core config getters.
 *
 * This class is thread safe.
 */
public abstract class MgmtRuntimeConfigBase
      extends RuntimeConfigBase
{
   private static final Logger log = LoggerFactory.getLogger(MgmtRuntimeConfigBase.class);

   /**
    * The configured API endpoint
    */
   protected final AtomicReference<Endpoint> apiEndpoint;
   /**
    * The externally advertised API endpoint; when its port is unset, it falls back to the internal
    * API port.
    */
   protected final AtomicReference<Endpoint> apiPublicEndpoint;

   public static final Integer DEFAULT_API_PORT = 443;

   /**
    * volatile so that a site set on one thread is visible to readers on other threads without
    * locking.
    */
   protected volatile String localSite;
   protected volatile String localSiteDescription;

   protected MgmtRuntimeConfigBase(String instanceUuidStr,
                                   SimpleContext ctx,
                                   HashUtil hashUtil,
                                   String lsUrl,
                                   String lsThumbprint,
                                   String lsVer,
                                   String mgmtAddress,
                                   String mgmtPort,
                                   String mgmtPublicAddress,
                                   String mgmtPublicPort,
                                   String tunnelEndpoint,
                                   String adminAllowFrom,
                                   String telemetryEnabled,
                                   String telemetryEnvironment,
                                   String apiAddress,
                                   String apiPort,
                                   String apiPublicAddress,
                                   String apiPublicPort,
                                   String filerServerAddress,
                                   String fileServerUsername,
                                   String fileServerPassword,
                                   String fileServerAuthentication,
                                   String fileServerRetention,
                                   String backupScheduleIntervalInMinutes,
                                   String backupPassword,
                                   String backupStartRunTime,
                                   String backupLastRunTime)
   {
      super(
            instanceUuidStr,
            ctx,
            hashUtil,
            lsUrl,
            lsThumbprint,
            lsVer,
            mgmtAddress,
            mgmtPort,
            mgmtPublicAddress,
            mgmtPublicPort,
            tunnelEndpoint,
            adminAllowFrom,
            telemetryEnabled,
            telemetryEnvironment,
            filerServerAddress,
            fileServerUsername,
            fileServerPassword,
            fileServerAuthentication,
            fileServerRetention,
            backupScheduleIntervalInMinutes,
            backupPassword,
            backupStartRunTime,
            backupLastRunTime
      );
      // Both endpoints are built from the raw string settings with inherited helpers; port
      // defaults are applied later, when read, not here.
      this.apiEndpoint = new AtomicReference<>(new Endpoint(mkHostName(apiAddress),
            str2int(apiPort)));
      this.apiPublicEndpoint = new AtomicReference<>(new Endpoint(mkHostName(apiPublicAddress),
            str2int(apiPublicPort)));
   }

   public String getApiAddress() {
      return this.apiEndpoint.get().address;
   }

   public Integer getApiPort() {
      Integer port = this.apiEndpoint.get().port;
      // A null, zero or negative port reads as 443.
      return (port != null && port > 0) ? port : DEFAULT_API_PORT;
   }

   public String getApiPublicAddress() {
      return this.apiPublicEndpoint.get().address;
   }

   public Integer getApiPublicPort() {
      Integer port = this.apiPublicEndpoint.get().port;
      // Two fallbacks chain here: with public port 0 and API port null, this returns getApiPort(),
      // which returns 443.
      return (port != null && port > 0) ? port : getApiPort();
   }

   public String updateApiAddress(String address) {
      // Returns the address as stored after the update.
      return this.apiEndpoint.updateAndGet(endpoint -> endpoint.withAddress(
            mkHostName(address))).address;
   }

   public Integer updateApiPort(Integer port, Integer defaultPort) {
      // Unlike updateApiAddress, getAndUpdate returns the port held before the change. A null or
      // non-positive port stores defaultPort instead: updateApiPort(0, 8443) over port 443 stores
      // 8443 and returns 443.
      return this.apiEndpoint.getAndUpdate(endpoint -> endpoint.withPort(
            (port != null && port > 0) ? port : defaultPort)).port;
   }

   public String updateApiPublicAddress(String address) {
      return this.apiPublicEndpoint.updateAndGet(endpoint -> endpoint.withAddress(
            mkHostName(address))).address;
   }

   public Integer updateApiPublicPort(Integer port, Integer defaultPort) {
      // Same rules as updateApiPort: it returns the previous public port and stores defaultPort
      // when port is null or not positive.
      return this.apiPublicEndpoint.getAndUpdate(endpoint -> endpoint.withPort(
            (port != null && port > 0) ? port : defaultPort)).port;
   }

   public String localSite() {
      return localSite;
   }

   public void localSite(String site) {
      localSite = site;
   }

   public boolean isLocalSite(String site) {
      // localSite must be set first, because a null value throws NullPointerException here; the
      // comparison is case-sensitive.
      return localSite.equals(site);
   }

   public String localSiteDescription() {
      return localSiteDescription;
   }

}
