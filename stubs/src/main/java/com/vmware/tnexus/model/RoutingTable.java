// Stand-in for the tunnel engine's routing table: the rules of every site (label), the default destination,
// the access rules and the count of reverse transports other tunnels hold open to this one. Kept in memory;
// PersistentRoutingTable also keeps it in files.
package com.vmware.tnexus.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class RoutingTable {

   private volatile Table table = new Table(Collections.emptyList(), Collections.emptyMap());

   /** Addresses (host or host:port) forwarding may reach; empty: any. */
   private volatile Set<String> forwardAccess = Collections.emptySet();

   /** Fingerprints of remote tunnels whose reverse transports are accepted; empty: any that a route names. */
   private volatile Set<String> reverseAccess = Collections.emptySet();

   private final Map<String, Integer> reverseTransports = new ConcurrentHashMap<>();

   public Table getTable() {
      return table;
   }

   /**
    * @param rules comma separated addresses, each a host or host:port, that connections may be relayed to;
    *              blank allows every destination
    */
   public void setForwardAccess(String rules) {
      forwardAccess = parseRules(rules, false);
   }

   /**
    * @param rules comma separated SHA-512 fingerprints of the remote tunnels whose reverse transports are
    *              accepted; blank accepts every tunnel that a reverse route names
    */
   public void setReverseAccess(String rules) {
      reverseAccess = parseRules(rules, true);
   }

   /** Drops the rules of every label not in the given set. */
   public synchronized void retainLabels(Collection<String> labels) {
      Map<String, RoutingRules> rules = new HashMap<>(table.routingRules);
      rules.keySet().retainAll(labels == null ? Collections.emptySet() : labels);
      update(new Table(table.defaultDestination, rules));
   }

   /** Replaces the rules of the group's label. */
   public synchronized void replace(DestinationGroup group, List<ReverseServer> reverseServers,
                                    Map<String, List<String>> reverseRoutes) {
      Map<String, RoutingRules> rules = new HashMap<>(table.routingRules);
      rules.put(group.label, new RoutingRules(
            group.destinations == null ? Collections.emptyMap() : new HashMap<>(group.destinations),
            reverseServers == null ? Collections.emptyList() : new ArrayList<>(reverseServers),
            reverseRoutes == null ? Collections.emptyMap() : new HashMap<>(reverseRoutes)));
      update(new Table(table.defaultDestination, rules));
   }

   public synchronized void setDefaultDestination(List<Destination> destinations) {
      update(new Table(destinations == null ? Collections.emptyList() : new ArrayList<>(destinations),
            table.routingRules));
   }

   /** Remote tunnel fingerprint to the number of reverse transports it holds open to this tunnel. */
   public Map<String, Integer> reverseTransportStats() {
      return new TreeMap<>(reverseTransports);
   }

   public void reverseTransportCount(String remoteSha, int count) {
      if (count > 0) {
         reverseTransports.put(remoteSha, count);
      } else {
         reverseTransports.remove(remoteSha);
      }
   }

   /**
    * The destinations a connection for the server name goes to: those of the first rule naming it, else the
    * default destination; destinations the forward access rules exclude are left out.
    */
   public List<Destination> forwardDestinations(String serverName) {
      Table t = table;
      List<Destination> found = null;
      if (serverName != null) {
         for (RoutingRules rules : t.routingRules.values()) {
            List<Destination> dst = findIgnoreCase(rules.forwardDestinations, serverName);
            if (dst != null && !dst.isEmpty()) {
               found = dst;
               break;
            }
         }
      }
      if (found == null) {
         found = t.defaultDestination;
      }
      Set<String> access = forwardAccess;
      return found.stream()
            .filter(d -> access.isEmpty() || access.contains(d.address.toLowerCase())
                  || access.contains((d.address + ":" + d.port).toLowerCase()))
            .collect(Collectors.toList());
   }

   /** The fingerprint of the remote tunnel whose reverse transports reach the server name. */
   public Optional<String> reverseRoute(String serverName) {
      if (serverName == null) {
         return Optional.empty();
      }
      for (RoutingRules rules : table.routingRules.values()) {
         for (Map.Entry<String, List<String>> e : rules.reverseRoutes.entrySet()) {
            if (e.getValue().stream().anyMatch(serverName::equalsIgnoreCase) && reverseRouteKey(e.getKey()).isPresent()) {
               return Optional.of(e.getKey());
            }
         }
      }
      return Optional.empty();
   }

   /**
    * The fingerprint as the reverse routes write it, when a remote tunnel with this fingerprint may hold
    * reverse transports open to this tunnel.
    */
   public Optional<String> reverseRouteKey(String remoteSha) {
      String sha = normalizeSha(remoteSha);
      Set<String> access = reverseAccess;
      if (!access.isEmpty() && !access.contains(sha)) {
         return Optional.empty();
      }
      return table.routingRules.values().stream()
            .flatMap(r -> r.reverseRoutes.keySet().stream())
            .filter(k -> normalizeSha(k).equals(sha))
            .findFirst();
   }

   /** The remote tunnels of all labels that this tunnel opens reverse transports to. */
   public List<ReverseServer> reverseServers() {
      Set<ReverseServer> servers = new LinkedHashSet<>();
      table.routingRules.values().forEach(r -> servers.addAll(r.reverseServers));
      return new ArrayList<>(servers);
   }

   /** Installs a table as it is, e.g. one read back from storage. */
   protected synchronized void load(Table loaded) {
      this.table = loaded;
   }

   /** Called with every new table; a subclass may store it. */
   protected void update(Table newTable) {
      this.table = newTable;
   }

   public static String normalizeSha(String sha) {
      return sha == null ? "" : sha.replace(":", "").toLowerCase();
   }

   private static List<Destination> findIgnoreCase(Map<String, List<Destination>> map, String key) {
      List<Destination> dst = map.get(key);
      if (dst != null) {
         return dst;
      }
      for (Map.Entry<String, List<Destination>> e : map.entrySet()) {
         if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
            return e.getValue();
         }
      }
      return null;
   }

   private static Set<String> parseRules(String rules, boolean sha) {
      if (rules == null || rules.trim().isEmpty()) {
         return Collections.emptySet();
      }
      return Arrays.stream(rules.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .map(s -> sha ? normalizeSha(s) : s.toLowerCase())
            .collect(Collectors.toSet());
   }
}
