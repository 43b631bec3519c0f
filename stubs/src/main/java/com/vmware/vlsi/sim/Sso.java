// Stand-in helper: the sign-in service's users, groups and issued tokens, loaded from the "sso" part of the inventory data file.
package com.vmware.vlsi.sim;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Sso {
   private static Map<String, String> passwords;
   // Group name (lower case) to its description and member principals ("name@domain", users or groups).
   private static Map<String, Set<String>> members;
   private static final Map<String, String> descriptions = new ConcurrentHashMap<>();
   private static final Map<String, SamlToken> tokens = new ConcurrentHashMap<>();

   private Sso() {
   }

   private static synchronized void load() {
      if (passwords != null) {
         return;
      }
      passwords = new ConcurrentHashMap<>();
      members = new ConcurrentHashMap<>();
      for (JsonNode u : Sim.data().path("sso").path("users")) {
         String name = u.path("name").asText().toLowerCase();
         passwords.put(name, u.path("password").asText());
         for (JsonNode g : u.path("groups")) {
            members.computeIfAbsent(qualify(g.asText()), k -> ConcurrentHashMap.newKeySet()).add(name);
         }
      }
   }

   public static String domain() {
      return Sim.data().path("sso").path("domain").asText("vsphere.local");
   }

   public static String qualify(String name) {
      String n = name.toLowerCase();
      return n.contains("@") ? n : n + "@" + domain();
   }

   public static boolean check(String user, String password) {
      load();
      return user != null && password != null && password.equals(passwords.get(qualify(user)));
   }

   public static SamlToken issue(String user, long lifetimeSeconds) {
      String q = qualify(user);
      List<PrincipalId> groups = new ArrayList<>();
      for (String g : nestedGroups(q)) {
         groups.add(principal(g));
      }
      SamlToken token = new SamlToken(UUID.randomUUID().toString(), principal(q), groups,
            new Date(System.currentTimeMillis() + lifetimeSeconds * 1000));
      tokens.put(token.getId(), token);
      return token;
   }

   public static boolean valid(SamlToken token) {
      return token != null && tokens.get(token.getId()) == token && token.getExpirationTime().after(new Date());
   }

   public static PrincipalId principal(String qualified) {
      int at = qualified.indexOf('@');
      return new PrincipalId(qualified.substring(0, at), qualified.substring(at + 1));
   }

   // Groups holding the principal, directly or through other groups.
   public static Set<String> nestedGroups(String principal) {
      load();
      Set<String> found = new LinkedHashSet<>();
      List<String> todo = new ArrayList<>(List.of(principal.toLowerCase()));
      while (!todo.isEmpty()) {
         String p = todo.remove(0);
         members.forEach((group, m) -> {
            if (m.contains(p) && found.add(group)) {
               todo.add(group);
            }
         });
      }
      return found;
   }

   // Creates a local group; false when it already exists.
   public static boolean createGroup(String name, String description) {
      load();
      String q = qualify(name);
      if (members.containsKey(q)) {
         return false;
      }
      members.put(q, ConcurrentHashMap.newKeySet());
      descriptions.put(q, description == null ? "" : description);
      return true;
   }

   public static String description(String group) {
      return descriptions.get(group);
   }

   // A token issued earlier, looked up by its id (null when unknown or expired). Added for the SAML login stand-in.
   public static SamlToken token(String id) {
      SamlToken token = id == null ? null : tokens.get(id);
      return valid(token) ? token : null;
   }
}
