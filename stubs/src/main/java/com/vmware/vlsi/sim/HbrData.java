// Stand-in helper: the replication server's data port (lwd, plain, 31031 on the appliance's lwd address, the setting
// lwd.ip.address of the working folder's config/application.properties, or the system property): a host or the traffic
// proxy sends a first line naming the group, then one instance on one line; the server records it with the instances of
// its site (the virtualization manager's state, beside the replica disks) and answers the bytes it took.
package com.vmware.vlsi.sim;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.spring.config.AppConfig;
import com.vmware.vim.binding.hbr.replica.GroupInstanceData;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.VirtualMachineInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HbrData {
   private static final Logger log = LoggerFactory.getLogger(HbrData.class);
   static final int PORT = 31031;

   private HbrData() {
   }

   static void listen() {
      String address = System.getProperty("lwd.ip.address", (String) new AppConfig().getProperty("lwd.ip.address"));
      ServerSocket server;
      try {
         server = new ServerSocket();
         server.setReuseAddress(true);
         server.bind(new InetSocketAddress(address == null || address.isBlank() ? "127.0.0.1" : address.trim(), PORT));
      } catch (IOException e) {
         log.warn("The replication server's data port {}:{} is taken; instances sent there go elsewhere", address, PORT, e);
         return;
      }
      Thread acceptor = new Thread(() -> {
         while (true) {
            try {
               Socket s = server.accept();
               Thread t = new Thread(() -> receive(s), "hbr-data");
               t.setDaemon(true);
               t.start();
            } catch (IOException e) {
               log.warn("The replication server's data port closed", e);
               return;
            }
         }
      }, "hbr-data-accept");
      acceptor.setDaemon(true);
      acceptor.start();
   }

   private static void receive(Socket s) {
      try (s) {
         s.setSoTimeout(60000);
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
         String first = in.readLine();
         String line = in.readLine();
         if (first == null || first.isBlank() || line == null) {
            return;
         }
         String gid = first.trim().split("\\s+")[0];
         JsonNode sent = Sim.JSON.readTree(line);
         long bytes = line.getBytes(StandardCharsets.UTF_8).length;
         Sim.vc().locked(() -> {
            List<GroupInstanceDataEx> all = VimOps.<String, List<GroupInstanceDataEx>>state(Sim.vc(), "hbrInstances")
                  .computeIfAbsent(gid, k -> new CopyOnWriteArrayList<>());
            GroupInstanceDataEx i = new GroupInstanceDataEx();
            i.key = sent.path("key").asText();
            i.sequenceNumber = all.stream().mapToLong(x -> x.sequenceNumber).max().orElse(0) + 1;
            i.quiescedType = VirtualMachineInstance.QuiescedType.valueOf(sent.path("quiescedType").asText());
            i.pinned = false;
            i.instanceStats = new GroupInstanceData.InstanceStats();
            i.instanceStats.timestamp = sent.path("timestamp").asText();
            i.instanceStats.transferBytes = bytes;
            // The transfer time is fixed at one second rather than measured, so any rate derived
            // from it equals the byte count.
            i.instanceStats.transferSeconds = 1;
            all.add(i);
            VimOps.<String, String>state(Sim.vc(), "hbrConfigs").put(i.key, sent.path("config").asText());
            return null;
         });
         s.getOutputStream().write((bytes + "\n").getBytes(StandardCharsets.UTF_8));
         s.getOutputStream().flush();
      } catch (IOException | RuntimeException e) {
         log.warn("An instance sent to the replication server was not taken", e);
      }
   }
}
