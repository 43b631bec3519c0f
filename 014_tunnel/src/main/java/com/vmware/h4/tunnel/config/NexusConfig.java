/*
 * Creates the tunnel routing table, persisted under a database folder and loaded with forward and
 * reverse access rules. It also creates the TunnelNexus, which is given that table, the listen
 * ports, thread and transport counts, and the tunnelKeystore bean from ClientCertConfig along with
 * the key password.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.tnexus.TunnelNexus;
import com.vmware.tnexus.model.RoutingTable;
import com.vmware.tnexus.persistence.PersistentRoutingTable;
import com.vmware.tnexus.persistence.Persister;

import java.io.IOException;
import java.security.KeyStore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NexusConfig {

   @Bean
   public RoutingTable routingTable(@Value("${forward.access:}") String forwardAccessRules,
                                    @Value("${reverse.access:}") String reverseAccessRules,
@Value("${tnexus.db.folder:/opt/vmware/h4/tunnel/db}") String dbFolder) throws IOException {
      // The rule strings are applied only after the persistent table is built over dbFolder, which
      // defaults to /opt/vmware/h4/tunnel/db.
      RoutingTable table = new PersistentRoutingTable(new Persister(dbFolder), true);
      table.setForwardAccess(forwardAccessRules);
      table.setReverseAccess(reverseAccessRules);
      return table;
   }

   @Bean
   public TunnelNexus tunnelNexus(@Value("${tnexus.listen.port:8048}") int listenPort,
                                  @Value("${tnexus.listen.extra.port:0}") int extraPort,
                                  @Value("${tnexus.thread.count:0}") int threadCount,
                                  @Value("${tnexus.reverse.transport.count:6}") int reverseTransportCount,
                                  @Value("${keystore.keypassword}") String keyPassword,
                                  KeyStore tunnelKeystore,
                                  RoutingTable routingTable) throws Exception {
      final TunnelNexus nexus = new TunnelNexus(listenPort, extraPort, threadCount, reverseTransportCount,
            routingTable, tunnelKeystore, keyPassword);
      // run() is called inside the bean method, so the nexus starts while the context is still
      // being built, and any exception it throws aborts startup.
      nexus.run();
      return nexus;
   }

}
