package com.vmware.h4.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Replicators register with the manager (010's executable jar on https://127.0.0.1:8044 with its shipped settings
 * and the database h4manager_reg) through its API. The replicator beside it runs as its start script runs it, on
 * https://127.0.0.1:8043 with the keystore the setup command made for it and the database h4replicator_reg; a
 * second replicator of the site runs on https://127.0.0.1:8143.
 */
class ReplicatorRegistrationTest {

   static final String MANAGER = "https://127.0.0.1:8044";
   static final String REPLICATOR = "https://127.0.0.1:8043";
   /** A second replicator of the site, which takes over while the first is in maintenance mode. */
   static final String SECOND = "https://127.0.0.1:8143";
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   static final ObjectMapper JSON = new ObjectMapper();
   static HttpClient http;
   static Path managerHome;
   static Process managerProcess;
   static Path replicatorHome;
   static Process replicator;
   static Path secondHome;
   static Process second;

   static {
      try {
         fresh("h4manager_reg");
         managerHome = Files.createTempDirectory("h4manager-reg");
         Path config = Files.createDirectories(managerHome.resolve("config"));
         Files.copy(Paths.get("../010_manager/config/application.properties"), config.resolve("application.properties"));
         StringBuilder own = new StringBuilder("\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4manager_reg\n")
               .append("dlf.path=").append(managerHome).append('\n')
               .append("logging.file.name=").append(managerHome.resolve("manager.log")).append('\n');
         for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
            own.append(folder).append(".folder=").append(Files.createDirectories(managerHome.resolve(folder))).append('\n');
         }
         Files.copy(Paths.get("../010_manager/config/logback.xml"), config.resolve("logback.xml"));
         own.append("logging.config=").append(config.resolve("logback.xml")).append('\n');
         Files.writeString(config.resolve("application.properties"), own, StandardOpenOption.APPEND);
         String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
         String jar = Paths.get(System.getProperty("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar"))
               .toAbsolutePath().normalize().toString();
         Process init = new ProcessBuilder(java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar,
               "config/application.properties").directory(managerHome.toFile()).redirectErrorStream(true)
               .redirectOutput(managerHome.resolve("init.out").toFile()).start();
         assertEquals(0, init.waitFor(), "manager schema tool, see " + managerHome.resolve("init.out"));
         managerProcess = new ProcessBuilder(java, "-Xmx700m", "-jar", jar).directory(managerHome.toFile())
               .redirectErrorStream(true).redirectOutput(managerHome.resolve("manager.out").toFile()).start();

         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
         }}, null);
         http = HttpClient.newBuilder().sslContext(ssl).build();
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   static void fresh(String database) throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
   }

   /**
    * 012_replicator/run-replicator.sh in a working folder of its own: the replicator beside the manager with the
    * keystore the setup command made for it, and a second one with its own instance, ports and keystore.
    */
   @BeforeAll
   static void startReplicators() throws Exception {
      replicatorHome = Files.createTempDirectory("h4replicator-reg");
      replicator = runReplicator(replicatorHome, "h4replicator_reg",
            "keystore.location=/opt/vmware/h4/replicator/config/replicator.p12\n");
      secondHome = Files.createTempDirectory("h4replicator-reg2");
      second = runReplicator(secondHome, "h4replicator_reg2", "instance.uuid=" + UUID.randomUUID()
            + "\nhttps.endpoint.port=8143\nhttp.endpoint.port=8183\napi.port=8540\n");
   }

   static Process runReplicator(Path home, String database, String own) throws Exception {
      fresh(database);
      Path config = Files.createDirectories(home.resolve("config"));
      Files.copy(Paths.get("../012_replicator/config/application.properties"), config.resolve("application.properties"));
      Files.writeString(config.resolve("application.properties"),
            "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + database + "\n" + own, StandardOpenOption.APPEND);
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", home.toString())
            .redirectErrorStream(true).redirectOutput(home.resolve("replicator.out").toFile());
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx700m");
      return run.start();
   }

   @AfterAll
   static void stopReplicators() throws Exception {
      for (Process p : new Process[] {replicator, second, managerProcess}) {
         if (p != null) {
            p.destroy();
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
               p.destroyForcibly().waitFor();
            }
         }
      }
   }

   static HttpResponse<String> call(String base, String method, String path, String session, Object body)
         throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
      if (session != null) {
         req.header("X-VCAV-Auth", session);
      }
      return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   static JsonNode json(HttpResponse<String> response) throws Exception {
      return JSON.readTree(response.body());
   }

   static String login(String base, String password) throws Exception {
      HttpResponse<String> response = call(base, "POST", "/sessions", null, JSON.createObjectNode()
            .put("type", "localOsCredentials").put("username", "root").put("password", password));
      assertEquals(200, response.statusCode(), response.body());
      return response.headers().firstValue("X-VCAV-Auth").orElseThrow();
   }

   /** SHA-256 thumbprint of a certificate the setup command wrote as guest info. */
   static String thumbprint(String guestInfo) throws Exception {
      return thumbprint(Paths.get("/opt/vmware/h4/guestinfo", guestInfo));
   }

   static String thumbprint(Path pem) throws Exception {
      try (InputStream in = new FileInputStream(pem.toFile())) {
         byte[] hash = MessageDigest.getInstance("SHA-256")
               .digest(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
         StringBuilder hex = new StringBuilder();
         for (byte b : hash) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return hex.toString();
      }
   }

   String manager;
   String replicatorSession;
   String secondSession;

   static String waitAndLogin(String base, Process service, Path home) throws Exception {
      for (int i = 0; ; i++) {
         assertTrue(service.isAlive(), "the service stopped, see its output in " + home);
         try {
            return login(base, ROOT_PASSWORD);
         } catch (IOException notYet) {
            assertTrue(i < 300, "the service does not listen, see its output in " + home);
            Thread.sleep(500);
         }
      }
   }

   /** Both sessions, the local site, and no replicator left from another test. */
   @BeforeEach
   void noReplicators() throws Exception {
      manager = waitAndLogin(MANAGER, managerProcess, managerHome);
      replicatorSession = waitAndLogin(REPLICATOR, replicator, replicatorHome);
      secondSession = waitAndLogin(SECOND, second, secondHome);
      call(MANAGER, "POST", "/config/site", manager, JSON.createObjectNode().put("site", "site1"));
      for (JsonNode r : json(call(MANAGER, "GET", "/replicators", manager, null))) {
         assertEquals(204, call(MANAGER, "DELETE", "/replicators/" + r.get("id").asText(), manager, null).statusCode());
      }
   }

   ObjectNode details(String rootPassword) throws Exception {
      return JSON.createObjectNode().put("apiUrl", REPLICATOR).put("apiThumbprint", thumbprint("replicator.certificate"))
            .put("rootPassword", rootPassword).put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!");
   }

   JsonNode singleStep(String rootPassword) throws Exception {
      ObjectNode request = JSON.createObjectNode().put("owner", "*").put("site", "site1").put("description", "single");
      request.set("details", details(rootPassword));
      return json(call(MANAGER, "POST", "/replicators", manager, request));
   }

   JsonNode replicatorsManagers() throws Exception {
      return json(call(REPLICATOR, "GET", "/managers", replicatorSession, null));
   }

   @Test
   void singleStepPairingRegistersTheManagerOnTheReplicatorAndAWrongRootPasswordIsRefused() throws Exception {
      assertEquals("InvalidCredentials", singleStep("wrong-password").get("code").asText());
      assertEquals(0, json(call(MANAGER, "GET", "/replicators", manager, null)).size(), "no half-paired row stays");

      JsonNode paired = singleStep(ROOT_PASSWORD);
      assertEquals("4.7", paired.get("apiVersion").asText(), paired.toString());
      assertTrue(paired.get("pairingCookie").isNull());
      JsonNode listed = json(call(MANAGER, "GET", "/replicators", manager, null)).get(0);
      assertEquals(paired.get("id"), listed.get("id"));
      assertEquals(REPLICATOR, listed.get("apiUrl").asText());
      assertEquals(MANAGER, replicatorsManagers().get(0).get("apiUrl").asText());
   }

   @Test
   void twoStepPairingTakesThePairingCookieAndAWrongCookieIsRefused() throws Exception {
      JsonNode added = json(call(MANAGER, "POST", "/replicators", manager,
            JSON.createObjectNode().put("owner", "*").put("site", "site1").put("description", "two-step")));
      ObjectNode register = JSON.createObjectNode().put("apiUrl", MANAGER)
            .put("apiThumbprint", thumbprint("manager.certificate")).put("pairingCookie", "wrong-cookie")
            .put("localUser", "administrator@vsphere.local").put("localPassword", "Passw0rd!");

      HttpResponse<String> refused = call(REPLICATOR, "POST", "/managers", replicatorSession, register);
      assertNotEquals(200, refused.statusCode());
      assertEquals("NotAuthenticated", json(refused).get("code").asText(), refused.body());

      register.put("pairingCookie", added.get("pairingCookie").asText());
      HttpResponse<String> registered = call(REPLICATOR, "POST", "/managers", replicatorSession, register);
      assertEquals(200, registered.statusCode(), registered.body());
      JsonNode listed = json(call(MANAGER, "GET", "/replicators", manager, null)).get(0);
      assertEquals(json(registered).get("id").asText(), json(call(MANAGER, "GET", "/config", manager, null)).get("id").asText());
      assertTrue(listed.get("pairingCookie").isNull(), listed.toString());
      assertEquals(REPLICATOR, listed.get("apiUrl").asText());
   }

   @Test
   void theLocalReplicatorPairsThroughTheManagersCertificate() throws Exception {
      JsonNode local = json(call(MANAGER, "POST", "/replicators/local", manager, JSON.createObjectNode()
            .put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!")));
      assertEquals("4.7", local.get("apiVersion").asText(), local.toString());
      assertTrue(local.get("pairingCookie").isNull(), local.toString());
      assertTrue(replicatorsManagers().get(0).get("isLocal").asBoolean());
   }

   @Test
   void repairResetsTheCookieAndPairsAgain() throws Exception {
      String id = singleStep(ROOT_PASSWORD).get("id").asText();
      ObjectNode request = JSON.createObjectNode().put("description", "repaired");
      request.set("details", details(ROOT_PASSWORD));
      JsonNode repaired = json(call(MANAGER, "POST", "/replicators/" + id + "/reset-cookie", manager, request));
      assertEquals(id, repaired.get("id").asText(), repaired.toString());
      assertEquals("repaired", repaired.get("description").asText());
      assertTrue(repaired.get("pairingCookie").isNull());
      assertEquals("repaired", replicatorsManagers().get(0).get("description").asText());
   }

   @Test
   void removalLeavesTheReplicatorWithoutManagers() throws Exception {
      String id = singleStep(ROOT_PASSWORD).get("id").asText();
      assertEquals(1, replicatorsManagers().size());
      assertEquals(204, call(MANAGER, "DELETE", "/replicators/" + id, manager, null).statusCode());
      assertEquals(0, replicatorsManagers().size());
      assertEquals(0, json(call(MANAGER, "GET", "/replicators", manager, null)).size());
   }

   JsonNode finished(JsonNode task) throws Exception {
      for (int i = 0; i < 300 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = json(call(MANAGER, "GET", "/tasks/" + task.get("id").asText(), manager, null));
      }
      return task;
   }

   @Test
   void maintenanceModeNeedsAnotherReplicatorOfTheSiteToTakeOver() throws Exception {
      String id = singleStep(ROOT_PASSWORD).get("id").asText();
      JsonNode alone = finished(json(call(MANAGER, "POST", "/replicators/" + id + "/enter-maintenance-mode", manager, null)));
      assertEquals("UnableToPutReplicatorInMaintenanceMode", alone.at("/error/code").asText(), alone.toString());

      ObjectNode other = JSON.createObjectNode().put("owner", "*").put("site", "site1").put("description", "second");
      other.set("details", details(ROOT_PASSWORD).put("apiUrl", SECOND)
            .put("apiThumbprint", thumbprint(secondHome.resolve("config/hbrsrv.pem"))));
      assertTrue(json(call(MANAGER, "POST", "/replicators", manager, other)).get("pairingCookie").isNull());
      JsonNode entered = finished(json(call(MANAGER, "POST", "/replicators/" + id + "/enter-maintenance-mode", manager, null)));
      assertEquals("SUCCEEDED", entered.get("state").asText(), entered.toString());
      assertTrue(json(call(MANAGER, "GET", "/replicators/" + id, manager, null)).get("isInMaintenanceMode").asBoolean());
      JsonNode left = finished(json(call(MANAGER, "POST", "/replicators/" + id + "/exit-maintenance-mode", manager, null)));
      assertEquals("SUCCEEDED", left.get("state").asText(), left.toString());
      assertFalse(json(call(MANAGER, "GET", "/replicators/" + id, manager, null)).get("isInMaintenanceMode").asBoolean());
   }
}
