/*
 * Starts the cloud in this JVM and four services as separate processes on fresh databases: a
 * manager, a second manager with its own key, and two replicators. Each test pairs replicators
 * through one of the manager's or the cloud's routes and checks what both sides then list.
 * startServices creates the home folder, the HTTP client and the processes that the helpers depend
 * on. Before each test, the cloud and manager setup runs once, guarded by the static cloudJoined,
 * and every replicator the manager holds is removed. call, json, login and finished are the shared
 * HTTP helpers; thumbprint turns a certificate into the colon-separated form the APIs take.
 */
package com.vmware.h4.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Replicators register with the manager: through the cloud (configured from behind its licence check, as
 * ConfigController does after it) and through the manager's own API. Beside the cloud run, on databases of their
 * own: the local manager (010's jar, https://127.0.0.1:8044), the replicator beside it (012's start script, the
 * keystore the setup command made for it, https://127.0.0.1:8043) and a second replicator of the site
 * (https://127.0.0.1:8143), which takes over while the first is in maintenance mode; and another site's manager
 * (https://127.0.0.1:8144), which the replicator takes as additional manager.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ReplicatorRegistrationTest {

   /**
    * The cloud in this JVM; startServices sets https.endpoint.port to the same 18047.
    */
   static final String CLOUD = "https://127.0.0.1:18047";
   static final String MANAGER = "https://127.0.0.1:8044";
   static final String REPLICATOR = "https://127.0.0.1:8043";
   static final String SECOND = "https://127.0.0.1:8143";
   static final String PEER_MANAGER = "https://127.0.0.1:8144";
   static final String SITE = "site1";
   /**
    * Can be set with the h4.root.password system property; login sends it for user root.
    */
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   static final ObjectMapper JSON = new ObjectMapper();
   /**
    * A client set up in startServices; every call goes through it, so none work before that.
    */
   static HttpClient http;
   /**
    * A new temporary folder per run; each service gets a subfolder named after it.
    */
   static Path home;
   static Process manager;
   static Process peerManager;
   static Process replicator;
   static Process second;
   /**
    * Static because JUnit makes a new instance per test; it makes the one-time setup in
    * siteWithoutReplicators run once per class.
    */
   static boolean cloudJoined;

   @Autowired
   ConfigService configService;

   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   /**
    * Connects to the postgres database as postgres, drops the named database if it exists and
    * creates it empty; the names passed in this class are fixed identifiers.
    */
   static void fresh(String database) throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
   }

   /** A service's shipped settings in a folder of its own, with its own database and the given lines. */
   static Path settings(String shipped, String name, String database, String own) throws Exception {
      // The database is recreated before any settings point at it.
      fresh(database);
      Path config = Files.createDirectories(home.resolve(name).resolve("config"));
      // Files.copy without REPLACE_EXISTING fails if the file already exists, so each name can be
      // set up only once per home folder.
      Files.copy(Paths.get(shipped), config.resolve("application.properties"));
      // The datasource and the given lines are appended after the shipped settings; when read as
      // java.util.Properties, a repeated key takes its last value.
      Files.writeString(config.resolve("application.properties"),
            "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + database + "\n" + own, StandardOpenOption.APPEND);
      return config.resolve("application.properties");
   }

   /**
    * Starts 012's start script on a folder set up for the given name, with output in
    * replicator.out; it does not wait, and login later waits until the replicator listens.
    */
   static Process runReplicator(String name, String database, String own) throws Exception {
      settings("../012_replicator/config/application.properties", name, database, own);
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", home.resolve(name).toString())
            .redirectErrorStream(true).redirectOutput(home.resolve(name).resolve("replicator.out").toFile());
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx700m");
      return run.start();
   }

   /**
    * Runs the JDK's keytool with the given arguments; each run overwrites keytool.out, and a
    * nonzero exit fails the setup.
    */
   static void keytool(String... args) throws Exception {
      List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
      command.addAll(List.of(args));
      Process keytool = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(home.resolve("keytool.out").toFile()).start();
      assertEquals(0, keytool.waitFor(), "keytool, see " + home.resolve("keytool.out"));
   }

   /** 010's jar as the manager's start command runs it, with the shipped settings, its database and the given lines. */
   static Process runManager(String name, String database, String own) throws Exception {
      // The given lines come first, so a non-empty own must end with a newline before
      // logging.config is appended.
      Path config = Files.createDirectories(home.resolve(name).resolve("config"));
      Files.copy(Paths.get("../010_manager/config/logback.xml"), config.resolve("logback.xml"));
      StringBuilder settings = new StringBuilder(own).append("logging.config=").append(config.resolve("logback.xml"))
            .append("\nlogging.file.name=").append(home.resolve(name).resolve("manager.log")).append('\n');
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
         settings.append(folder).append(".folder=").append(Files.createDirectories(home.resolve(name).resolve(folder))).append('\n');
      }
      settings("../010_manager/config/application.properties", name, database, settings.toString());
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      // The h4.manager.jar system property can point at another jar; the path is made absolute
      // because the processes run in the service's folder.
      String jar = Paths.get(System.getProperty("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar"))
            .toAbsolutePath().normalize().toString();
      // The schema tool runs in the service's folder, so the relative config path resolves to that
      // folder's settings; it must exit with 0 before the manager starts.
      Process init = new ProcessBuilder(java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar,
            "config/application.properties").directory(home.resolve(name).toFile()).redirectErrorStream(true)
            .redirectOutput(home.resolve(name).resolve("init.out").toFile()).start();
      assertEquals(0, init.waitFor(), "manager schema tool, see " + home.resolve(name).resolve("init.out"));
      // Started without waiting; login waits until it listens.
      return new ProcessBuilder(java, "-Xmx700m", "-jar", jar).directory(home.resolve(name).toFile())
            .redirectErrorStream(true).redirectOutput(home.resolve(name).resolve("manager.out").toFile()).start();
   }

   @BeforeAll
   static void startServices() throws Exception {
      home = Files.createTempDirectory("h4-registration");
      // The cloud's settings get no lines of their own; its ports and folders come from the system
      // properties below.
      Path cloud = settings("config/application.properties", "cloud", "h4cloud_reg", "");
      for (String folder : new String[] {"backup", "restore", "support"}) {
         // backup and restore become backup.folder and restore.folder; support becomes
         // diagnostics.bundle.folder.
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               Files.createDirectories(home.resolve("cloud").resolve(folder)).toString());
      }
      System.setProperty("h4.config.folder", cloud.getParent().toString());
      System.setProperty("spring.config.location", cloud.toString());
      System.setProperty("http.endpoint.port", "18087");
      // Matches CLOUD; the other two ports are the cloud's HTTP and API ports.
      System.setProperty("https.endpoint.port", "18047");
      System.setProperty("api.port", "18444");
      System.setProperty("logging.file.name", home.resolve("cloud/cloud.log").toString());
      InitDatabaseSchema.main(new String[] {cloud.toString()});
      // the schema tool's own setting; the service runs on the schema as it is
      System.clearProperty("spring.jpa.hibernate.ddl-auto");

      // The local manager runs on the shipped settings with its own database only.
      manager = runManager("manager", "h4manager_reg", "");
      // another site's manager, with a key of its own
      Path keystore = home.resolve("peer-manager.p12");
      keytool("-genkeypair", "-noprompt", "-alias", "manager", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=127.0.0.1, OU=peer-manager", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keystore.toString(), "-storepass", "h4-manager-keystore", "-keypass", "h4-manager-keystore");
      // The exported PEM is what anotherSitesManagerIsAddedToThePairedReplicator takes the
      // thumbprint of.
      keytool("-exportcert", "-rfc", "-alias", "manager", "-keystore", keystore.toString(), "-storetype", "PKCS12",
            "-storepass", "h4-manager-keystore", "-file", home.resolve("peer-manager.pem").toString());
      // Its own instance id, ports and keystore keep it apart from the local manager.
      peerManager = runManager("peer-manager", "h4manager_reg2", "instance.uuid=" + UUID.randomUUID()
            + "\nhttps.endpoint.port=8144\nhttp.endpoint.port=8184\napi.port=8541\nkeystore.location=" + keystore + "\n");

      replicator = runReplicator("replicator", "h4replicator_reg",
            "keystore.location=/opt/vmware/h4/replicator/config/replicator.p12\n");
      // The second replicator gets its own instance id and ports; its certificate is later read
      // from second/config/hbrsrv.pem.
      second = runReplicator("second", "h4replicator_reg2", "instance.uuid=" + UUID.randomUUID()
            + "\nhttps.endpoint.port=8143\nhttp.endpoint.port=8183\napi.port=8540\n");

      http = CloudServiceTest.trustingClient();
   }

   /** The manager can take long to end (its shutdown hook waits); the ports must be free for the next test. */
   @AfterAll
   static void stopServices() throws Exception {
      // Stops the four processes, replicators first, giving each up to 90 s before killing it.
      for (Process p : new Process[] {second, replicator, peerManager, manager}) {
         if (p != null) {
            p.destroy();
            if (!p.waitFor(90, TimeUnit.SECONDS)) {
               p.destroyForcibly().waitFor();
            }
         }
      }
   }

   /**
    * Sends body serialized by Jackson, or no body when it is null, and adds the session header
    * only when session is non-null. It returns the response whatever its status.
    */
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

   /** A session on a service, waiting while it still starts. */
   static String login(String base, String type, String user, Process service) throws Exception {
      ObjectNode credentials = JSON.createObjectNode().put("type", type).put("username", user)
            .put("password", "root".equals(user) ? ROOT_PASSWORD : "stand-in-admin");
      // An IOException means the service does not listen yet: the loop retries every 500 ms, up to
      // 300 times (about 150 s). Each round first checks that the process is alive; null skips
      // that check. Any answer other than 200 fails at once without a retry.
      for (int i = 0; ; i++) {
         assertTrue(service == null || service.isAlive(), "a service beside the cloud stopped, see " + home);
         try {
            HttpResponse<String> response = call(base, "POST", "/sessions", null, credentials);
            assertEquals(200, response.statusCode(), response.body());
            // The session token comes back in the X-VCAV-Auth header; a missing header throws.
            return response.headers().firstValue("X-VCAV-Auth").orElseThrow();
         } catch (IOException notYet) {
            assertTrue(i < 300, base + " does not listen, see " + home);
            Thread.sleep(500);
         }
      }
   }

   /** SHA-256 thumbprint of a PEM certificate. */
   static String thumbprint(Path pem) throws Exception {
      try (InputStream in = new FileInputStream(pem.toFile())) {
         // Hashes the DER encoding and writes each byte as two uppercase hex digits, separated by
         // colons: bytes 0x0A and 0xFF give "0A:FF", and the 32 bytes of SHA-256 give 95
         // characters.
         byte[] hash = MessageDigest.getInstance("SHA-256")
               .digest(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
         StringBuilder hex = new StringBuilder();
         for (byte b : hash) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return hex.toString();
      }
   }

   static String thumbprint(String guestInfo) throws Exception {
      // Reads the named certificate from /opt/vmware/h4/guestinfo; for example,
      // "replicator.certificate" gives the thumbprint that details sends.
      return thumbprint(Paths.get("/opt/vmware/h4/guestinfo", guestInfo));
   }

   /**
    * Set anew before each test: a root session on the manager and on the first replicator.
    */
   String root;
   String replicatorSession;

   /**
    * Once: the cloud configured as ConfigController does after its licence check, the manager's site, the cloud's
    * certificate on the manager. Each test: no replicator left from another.
    */
   @BeforeEach
   void siteWithoutReplicators() throws Exception {
      // Logging in to the manager and both replicators waits until each listens, before any test
      // runs.
      root = login(MANAGER, "localOsCredentials", "root", manager);
      replicatorSession = login(REPLICATOR, "localOsCredentials", "root", replicator);
      login(SECOND, "localOsCredentials", "root", second);
      if (!cloudJoined) {
         // ConfigService is called with the system authentication and a session set for this
         // thread; the finally block clears both so that nothing after runs with them.
         SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
         SessionHolder.set("registration-test-setup");
         try {
            configService.configSite(new ConfigureSiteRequest(SITE, "registration test"));
            configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
            configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
                  JSON.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText()));
         } finally {
            SessionHolder.clear();
            SecurityContextHolder.clearContext();
         }
         // The manager takes the cloud's site name and then accepts the cloud's client certificate
         // as API client cloud.
         assertEquals(200, call(MANAGER, "POST", "/config/site", root, JSON.createObjectNode().put("site", SITE)).statusCode());
         assertEquals(200, call(MANAGER, "POST", "/api-client-auth", root, JSON.createObjectNode().put("clientId", "cloud")
               .put("clientCert", Base64.getEncoder().encodeToString(clientCert.getEncoded()))).statusCode());
         // Set only after both calls succeed; if one fails, the flag stays false and the next test
         // repeats the whole setup.
         cloudJoined = true;
      }
      // Each replicator still on the manager is deleted and must answer 204, so every test starts
      // with an empty list.
      for (JsonNode r : json(call(MANAGER, "GET", "/replicators", root, null))) {
         assertEquals(204, call(MANAGER, "DELETE", "/replicators/" + r.get("id").asText(), root, null).statusCode());
      }
   }

   ObjectNode details(String rootPassword) throws Exception {
      // The first replicator's URL and certificate thumbprint, with the given root password; the
      // SSO credentials are fixed.
      return JSON.createObjectNode().put("apiUrl", REPLICATOR).put("apiThumbprint", thumbprint("replicator.certificate"))
            .put("rootPassword", rootPassword).put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!");
   }

   /**
    * Pairs in one step, since the details travel with the request; the parsed body is either the
    * replicator or an error carrying a code.
    */
   JsonNode singleStep(String rootPassword) throws Exception {
      ObjectNode request = JSON.createObjectNode().put("owner", "*").put("site", SITE).put("description", "single");
      request.set("details", details(rootPassword));
      return json(call(MANAGER, "POST", "/replicators", root, request));
   }

   JsonNode replicators() throws Exception {
      return json(call(MANAGER, "GET", "/replicators", root, null));
   }

   JsonNode replicatorsManagers() throws Exception {
      return json(call(REPLICATOR, "GET", "/managers", replicatorSession, null));
   }

   /**
    * Polls the manager every 200 ms, at most 300 times (about a minute), while the task is QUEUED
    * or RUNNING, and returns the last state it saw.
    */
   JsonNode finished(JsonNode task) throws Exception {
      for (int i = 0; i < 300 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = json(call(MANAGER, "GET", "/tasks/" + task.get("id").asText(), root, null));
      }
      return task;
   }

   @Test
   void aReplicatorAddedThroughTheCloudIsPairedByItsManagerAndAWrongRootPasswordIsRefused() throws Exception {
      // The cloud runs in this JVM, so no process is given and the liveness check is skipped.
      String provider = login(CLOUD, "vcdCredentials", "admin@System", null);
      ObjectNode request = details("wrong-password").put("description", "through the cloud");
      HttpResponse<String> refused = call(CLOUD, "POST", "/replicators", provider, request);
      // A wrong root password must give InvalidCredentials before the right one is tried.
      assertEquals("InvalidCredentials", json(refused).get("code").asText(), refused.body());

      request.put("rootPassword", ROOT_PASSWORD);
      JsonNode added = json(call(CLOUD, "POST", "/replicators", provider, request));
      assertEquals("4.7", added.get("apiVersion").asText(), added.toString());
      // The cloud's manager view must list exactly the replicator just added, with its id and
      // description.
      JsonNode listed = json(call(CLOUD, "GET", "/config/manager", provider, null)).get("replicators");
      assertEquals(1, listed.size(), listed.toString());
      assertEquals(added.get("id"), listed.get(0).get("id"));
      assertEquals("through the cloud", listed.get(0).get("description").asText());
   }

   @Test
   void singleStepPairingRegistersTheManagerOnTheReplicatorAndAWrongRootPasswordIsRefused() throws Exception {
      assertEquals("InvalidCredentials", singleStep("wrong-password").get("code").asText());
      // A refused pairing must leave no replicator behind.
      assertEquals(0, replicators().size(), "no half-paired row stays");

      JsonNode paired = singleStep(ROOT_PASSWORD);
      assertEquals("4.7", paired.get("apiVersion").asText(), paired.toString());
      // A single-step pairing needs no cookie, and none is left on the replicator.
      assertTrue(paired.get("pairingCookie").isNull());
      JsonNode listed = replicators().get(0);
      assertEquals(paired.get("id"), listed.get("id"));
      assertEquals(REPLICATOR, listed.get("apiUrl").asText());
      // The replicator, in turn, lists the manager as its first manager.
      assertEquals(MANAGER, replicatorsManagers().get(0).get("apiUrl").asText());
   }

   @Test
   void twoStepPairingTakesThePairingCookieAndAWrongCookieIsRefused() throws Exception {
      // Adding a replicator without details gives a pairing cookie; the replicator must present it
      // when it registers the manager.
      JsonNode added = json(call(MANAGER, "POST", "/replicators", root,
            JSON.createObjectNode().put("owner", "*").put("site", SITE).put("description", "two-step")));
      ObjectNode register = JSON.createObjectNode().put("apiUrl", MANAGER)
            .put("apiThumbprint", thumbprint("manager.certificate")).put("pairingCookie", "wrong-cookie")
            .put("localUser", "administrator@vsphere.local").put("localPassword", "Passw0rd!");

      HttpResponse<String> refused = call(REPLICATOR, "POST", "/managers", replicatorSession, register);
      // A wrong cookie must be refused with NotAuthenticated.
      assertNotEquals(200, refused.statusCode());
      assertEquals("NotAuthenticated", json(refused).get("code").asText(), refused.body());

      register.put("pairingCookie", added.get("pairingCookie").asText());
      HttpResponse<String> registered = call(REPLICATOR, "POST", "/managers", replicatorSession, register);
      assertEquals(200, registered.statusCode(), registered.body());
      // The id the replicator gives for the registered manager must be the manager's own id.
      assertEquals(json(registered).get("id").asText(), json(call(MANAGER, "GET", "/config", root, null)).get("id").asText());
      JsonNode listed = replicators().get(0);
      // Once the replicator has registered, the manager no longer lists a cookie for it.
      assertTrue(listed.get("pairingCookie").isNull(), listed.toString());
      assertEquals(REPLICATOR, listed.get("apiUrl").asText());
   }

   @Test
   void theLocalReplicatorPairsThroughTheManagersCertificate() throws Exception {
      // Pairs the local replicator with only SSO credentials; the replicator must then list the
      // manager as local.
      JsonNode local = json(call(MANAGER, "POST", "/replicators/local", root, JSON.createObjectNode()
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
      // reset-cookie with new details pairs again under the same id, and the new description
      // reaches the replicator's view of the manager.
      JsonNode repaired = json(call(MANAGER, "POST", "/replicators/" + id + "/reset-cookie", root, request));
      assertEquals(id, repaired.get("id").asText(), repaired.toString());
      assertEquals("repaired", repaired.get("description").asText());
      assertTrue(repaired.get("pairingCookie").isNull());
      assertEquals("repaired", replicatorsManagers().get(0).get("description").asText());
   }

   @Test
   void maintenanceModeNeedsAnotherReplicatorOfTheSiteToTakeOver() throws Exception {
      String id = singleStep(ROOT_PASSWORD).get("id").asText();
      // The first attempt must fail: no other replicator of the site can take over.
      JsonNode alone = finished(json(call(MANAGER, "POST", "/replicators/" + id + "/enter-maintenance-mode", root, null)));
      assertEquals("UnableToPutReplicatorInMaintenanceMode", alone.at("/error/code").asText());

      ObjectNode other = JSON.createObjectNode().put("owner", "*").put("site", SITE).put("description", "second");
      other.set("details", details(ROOT_PASSWORD).put("apiUrl", SECOND)
            .put("apiThumbprint", thumbprint(home.resolve("second/config/hbrsrv.pem"))));
      // Pairs the second replicator at its own URL and thumbprint.
      assertTrue(json(call(MANAGER, "POST", "/replicators", root, other)).get("pairingCookie").isNull());
      // the second one takes over once the manager's health check has seen it online
      JsonNode entered = alone;
      // Retries every 2 s, at most 60 times, while the task ends FAILED. A task that is still
      // running when finished gives up also ends the loop, and the assertion below then fails with
      // its state.
      for (int i = 0; i < 60 && entered.get("state").asText().equals("FAILED"); i++) {
         Thread.sleep(2000);
         entered = finished(json(call(MANAGER, "POST", "/replicators/" + id + "/enter-maintenance-mode", root, null)));
      }
      assertEquals("SUCCEEDED", entered.get("state").asText(), entered.at("/error/code").asText());
      assertTrue(json(call(MANAGER, "GET", "/replicators/" + id, root, null)).get("isInMaintenanceMode").asBoolean());
      // Leaving maintenance mode must succeed and clear the flag.
      JsonNode left = finished(json(call(MANAGER, "POST", "/replicators/" + id + "/exit-maintenance-mode", root, null)));
      assertEquals("SUCCEEDED", left.get("state").asText(), left.at("/error/code").asText());
      assertFalse(json(call(MANAGER, "GET", "/replicators/" + id, root, null)).get("isInMaintenanceMode").asBoolean());
   }

   @Test
   void removalLeavesTheReplicatorWithoutManagers() throws Exception {
      String id = singleStep(ROOT_PASSWORD).get("id").asText();
      assertEquals(1, replicatorsManagers().size());
      // Deleting the replicator on the manager must also remove the manager from the replicator's
      // list.
      assertEquals(204, call(MANAGER, "DELETE", "/replicators/" + id, root, null).statusCode());
      assertEquals(0, replicatorsManagers().size());
      assertEquals(0, replicators().size());
   }

   @Test
   void anotherSitesManagerIsAddedToThePairedReplicator() throws Exception {
      String id = singleStep(ROOT_PASSWORD).get("id").asText();
      // The peer manager gets a site of its own, site2, and then an entry for the replicator, made
      // without details; that entry yields the cookie used below.
      String peerRoot = login(PEER_MANAGER, "localOsCredentials", "root", peerManager);
      assertEquals(200, call(PEER_MANAGER, "POST", "/config/site", peerRoot,
            JSON.createObjectNode().put("site", "site2")).statusCode());
      JsonNode added = json(call(PEER_MANAGER, "POST", "/replicators", peerRoot,
            JSON.createObjectNode().put("owner", "*").put("site", SITE).put("description", "additional")));
      try {
         // The local manager hands the peer's URL, certificate thumbprint and cookie to the
         // replicator, which then lists two managers; the peer lists the same replicator id.
         HttpResponse<String> additional = call(MANAGER, "POST", "/replicators/" + id + "/additional-manager", root,
               JSON.createObjectNode().put("apiUrl", PEER_MANAGER)
                     .put("apiThumbprint", thumbprint(home.resolve("peer-manager.pem")))
                     .put("pairingCookie", added.get("pairingCookie").asText()));
         assertEquals(204, additional.statusCode(), additional.body());
         JsonNode paired = json(call(PEER_MANAGER, "GET", "/replicators", peerRoot, null)).get(0);
         assertEquals(id, paired.get("id").asText(), paired.toString());
         assertEquals(2, replicatorsManagers().size());
      } finally {
         // siteWithoutReplicators clears only the local manager, so this loop empties the peer
         // manager; the delete statuses are not checked.
         for (JsonNode r : json(call(PEER_MANAGER, "GET", "/replicators", peerRoot, null))) {
            call(PEER_MANAGER, "DELETE", "/replicators/" + r.get("id").asText(), peerRoot, null);
         }
      }
   }
}
