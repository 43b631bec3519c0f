/*
 * Keeps the tunnel endpoint settings alongside the shared runtime configuration. The constructor
 * reads them from properties, normalizes and logs them, and the update methods replace them at run
 * time. Each value lives in an AtomicReference, so threads read and swap whole values without
 * locking. The public address and port are optional; their getters fall back to the tunnel address
 * and port, while every update returns the previously stored raw value, not the fallback.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.client.SimpleContext;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RuntimeConfig extends RuntimeConfigBase {
   private static final Logger log = LoggerFactory.getLogger(RuntimeConfig.class);
   /**
    * DEFAULT_TUNNEL_PORT matches the tunnel.endpoint.port placeholder default, so an unset
    * property and a reset through updateTunnelPort both give 8048.
    */
   public static final Integer DEFAULT_MGMT_PORT = 8047;
   public static final Integer DEFAULT_TUNNEL_PORT = 8048;

   private final AtomicReference<String> tunnelAddress;

   private final AtomicReference<Integer> tunnelPort;

   private final AtomicReference<String> tunnelPublicAddress;

   private final AtomicReference<Integer> tunnelPublicPort;

   public RuntimeConfig(@Value("${instance.uuid}") String instanceUuidStr,
                        SimpleContext ctx,
                        HashUtil hashUtil,
                        @Value("${ls.url}") String lsUrl,
                        @Value("${ls.thumbprint}") String lsThumbprint,
                        @Value("${ls.ver:}") String lsVer,
                        @Value("${https.endpoint.address:}") String mgmtAddress,
                        @Value("${https.endpoint.port:8047}") String mgmtPort,
                        @Value("${https.public.address:}") String mgmtPublicAddress,
                        @Value("${https.public.port:}") String mgmtPublicPort,
                        @Value("${tunnel.endpoint.address:}") String tunnelAddress,
                        @Value("${tunnel.endpoint.port:8048}") String tunnelPort,
                        @Value("${tunnel.public.address:}") String tunnelPublicAddress,
                        @Value("${tunnel.public.port:}") String tunnelPublicPort,
                        @Value("${admin.allow.from:}") String adminAllowFrom,
                        @Value("${ceip.enabled:false}") String telemetryEnabled,
                        @Value("${ceip.env:TESTING}") String telemetryEnvironment
   ) {
      // The base class receives the management endpoint settings, and null, empty strings and "0"
      // fill its remaining parameters; the tunnel settings are kept only in this class.
      super(instanceUuidStr,
            ctx,
            hashUtil,
            lsUrl,
            lsThumbprint,
            lsVer,
            mgmtAddress,
            mgmtPort,
            mgmtPublicAddress,
            mgmtPublicPort,
            null,
            adminAllowFrom,
            telemetryEnabled,
            telemetryEnvironment,
            "", "", "", "",
            "0", "0",
            "",
            "",
            "");
      this.tunnelAddress = new AtomicReference<>(mkIpAddress(tunnelAddress));
      Integer port = str2int(tunnelPort);
      // If str2int yields null, the port falls back to DEFAULT_TUNNEL_PORT (8048).
      this.tunnelPort = new AtomicReference<>(port == null ? DEFAULT_TUNNEL_PORT : port);
      this.tunnelPublicAddress = new AtomicReference<>(tunnelPublicAddress);
      // Stored as parsed, possibly null; tunnelPublicPort() treats null or any value of 0 or less
      // as unset.
      this.tunnelPublicPort = new AtomicReference<>(str2int(tunnelPublicPort));
      log.info("RuntimeConfiguration: Tunnel Address: {}", tunnelAddress());
      log.info("RuntimeConfiguration: Tunnel Port: {}", tunnelPort());
      log.info("RuntimeConfiguration: Tunnel Public Address: {}", tunnelPublicAddress());
      log.info("RuntimeConfiguration: Tunnel Public Port: {}", tunnelPublicPort());
   }

   public String tunnelAddress() {
      return tunnelAddress.get();
   }

   public String updateTunnelAddress(String address) {
      return tunnelAddress.getAndSet(mkIpAddress(address));
   }

   public Integer tunnelPort() {
      return tunnelPort.get();
   }

   public Integer updateTunnelPort(Integer port) {
      // Null, 0 or a negative port resets to 8048; the old stored port is returned.
      return tunnelPort.getAndSet(port != null && port > 0 ? port : DEFAULT_TUNNEL_PORT);
   }

   public String tunnelPublicAddress() {
      String address = tunnelPublicAddress.get();
      // Blank means unset: with no public address, the plain tunnel address is reported.
      return StringUtils.isBlank(address) ? tunnelAddress() : address;
   }

   public String updateTunnelPublicAddress(String address) {
      // Blank input clears the override to null; other input is trimmed, so " host " is stored as
      // "host".
      return tunnelPublicAddress.getAndSet(StringUtils.isBlank(address) ? null : address.trim());
   }

   public Integer tunnelPublicPort() {
      Integer port = tunnelPublicPort.get();
      // Example: with tunnel port 8048 and no public port set, this returns 8048; with public port
      // 443 it returns 443.
      return port != null && port > 0 ? port : tunnelPort();
   }

   public Integer updateTunnelPublicPort(Integer port) {
      return tunnelPublicPort.getAndSet(port != null && port > 0 ? port : null);
   }

}
