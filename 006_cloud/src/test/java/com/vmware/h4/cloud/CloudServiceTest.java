/*
 * Runs the cloud service in-process as a Spring Boot test on fixed ports, starts the local manager
 * as a separate Java process, and drives both over HTTPS with JSON requests. Static setup
 * recreates the test database, copies settings into temporary folders and publishes paths and
 * ports as system properties before the Spring context is built. Helpers log in, configure the
 * site directly through ConfigService, register the client certificate with the manager once, and
 * poll tasks until they leave QUEUED or RUNNING. Static fields carry the HTTP client, the manager
 * process and the registration flag across the per-test instances JUnit creates.
 */
package com.vmware.h4.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.events.NotificationConfigService;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.vcloud.client.StandInCloud;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The cloud service's jobs, through Application as it starts from its shipped settings, against the
 * PostgreSQL database h4cloud_test (made afresh by InitDatabaseSchema), the appliance stand-ins of
 * stubs/appliance/setup.sh and the cloud director stand-in. The local manager runs beside it, as on the
 * appliance: 010's executable jar with its shipped settings, on https://localhost:8044 and database h4manager.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CloudServiceTest {

   /**
    * HTTPS port of the service under test; it is set as https.endpoint.port, and the short call
    * overload and the backup download and restore requests build their URLs from it.
    */
   static final String PORT = "18046";
   static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/h4cloud_test";
   /**
    * Can be overridden with the h4.root.password system property; the same value is used for the
    * root login on the service and on the manager.
    */
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   static final String SITE = "cloud-test";
   static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Base URL of the local manager, whose port comes from the manager's shipped settings, which
    * are copied unchanged apart from folders and logging.
    */
   static final String MANAGER = "https://127.0.0.1:8044";
   /**
    * Built once in freshServiceSettings and shared by every request, including those sent to the
    * manager.
    */
   static HttpClient http;
   static Path managerHome;
   static Process manager;
   /**
    * Static so it outlives each test instance; it is set only after the manager accepted the
    * certificate, so later tests skip the login loop and a second registration.
    */
   static boolean registered;

   /**
    * Injected from the running context so configure can call the service layer directly, which the
    * licence test shows the HTTP endpoints refuse.
    */
   @Autowired
   ConfigService configService;

   @Autowired
   NotificationConfigService notificationConfigService;

   /**
    * The cloud's client certificate bean; its encoded form, Base64-encoded, is what
    * registerOnLocalManager posts to the manager.
    */
   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   /** A fresh database, the shipped settings in a folder of its own, ports apart from a running service. */
   @BeforeAll
   static void freshServiceSettings() throws Exception {
      // Connects to the maintenance database postgres, because PostgreSQL does not drop a database
      // that the connection itself has open; a PostgreSQL server on the default local port is
      // required.
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS h4cloud_test");
         s.execute("CREATE DATABASE h4cloud_test");
      }
      // Each run gets its own temporary folder, so backups, bundles, logs and the state file of
      // earlier runs do not mix with this one.
      Path dir = Files.createTempDirectory("h4cloud");
      Files.createDirectories(dir.resolve("config"));
      Path settings = dir.resolve("config/application.properties");
      Files.copy(Paths.get("config/application.properties"), settings);
      // The datasource URL is appended after the shipped entries of the copy, pointing it at
      // h4cloud_test; the file under config/ stays as it is.
      Files.writeString(settings, "\nspring.datasource.url=" + DB_URL + "\n", StandardOpenOption.APPEND);
      for (String folder : new String[] {"backup", "restore", "support"}) {
         Files.createDirectories(dir.resolve(folder));
         // Property names follow the folder names: backup gives backup.folder and restore gives
         // restore.folder, while support is published as diagnostics.bundle.folder.
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               dir.resolve(folder).toString());
      }
      System.setProperty("h4.config.folder", dir.resolve("config").toString());
      // System properties work here because the Spring context is only built when the first test
      // instance is prepared, after the static @BeforeAll methods, so it sees every value set in
      // this method.
      System.setProperty("spring.config.location", settings.toString());
      System.setProperty("http.endpoint.port", "18086");
      System.setProperty("https.endpoint.port", PORT);
      System.setProperty("api.port", "18443");
      System.setProperty("logging.file.name", dir.resolve("cloud.log").toString());
      // The StandInCloud state file lives in the run folder too; the restart test relies on a
      // second context reading it back.
      System.setProperty("vcloud.state.file", dir.resolve("vcloud-state.json").toString());
      // The schema tool runs on the same settings copy, so it creates the tables in the freshly
      // made h4cloud_test before any test starts the service.
      InitDatabaseSchema.main(new String[] {settings.toString()});
      // the schema tool's own setting; the service runs on the schema as it is
      System.clearProperty("spring.jpa.hibernate.ddl-auto");

      http = trustingClient();
   }

   /** An HTTPS client that takes the services' self-signed certificates. */
   static HttpClient trustingClient() throws Exception {
      SSLContext ssl = SSLContext.getInstance("TLS");
      // Both check methods have empty bodies and never throw, so the handshake accepts any server
      // chain, including the services' self-signed ones.
      ssl.init(null, new TrustManager[] {new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) { }
         public void checkServerTrusted(X509Certificate[] chain, String authType) { }
         public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      // Only the SSL context is set; every other option keeps HttpClient's defaults.
      return HttpClient.newBuilder().sslContext(ssl).build();
   }

   /**
    * The local manager as its start command runs it, in a working folder of its own: the shipped settings
    * (with this run's folders and log), its schema tool, then its Application.
    */
   @BeforeAll
   static void startLocalManager() throws Exception {
      // The manager gets its own temporary working folder, which its relative settings path and
      // its data folders resolve against.
      managerHome = Files.createTempDirectory("h4manager");
      Path config = Files.createDirectories(managerHome.resolve("config"));
      // These relative paths resolve against the test's working folder, the cloud module, with the
      // manager module beside it.
      Files.copy(Paths.get("../010_manager/config/application.properties"), config.resolve("application.properties"));
      Files.copy(Paths.get("../010_manager/config/logback.xml"), config.resolve("logback.xml"));
      StringBuilder own = new StringBuilder("\n");
      // Each folder is created under managerHome and written as a property with its absolute path,
      // for example rrdb.folder=<managerHome>/rrdb; later tests look in
      // managerHome/diagnostics.bundle and managerHome/backup for the manager's copies.
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(managerHome.resolve(folder))).append('\n');
      }
      own.append("logging.config=").append(config.resolve("logback.xml")).append('\n')
            .append("logging.file.name=").append(managerHome.resolve("manager.log")).append('\n');
      Files.writeString(config.resolve("application.properties"), own, StandardOpenOption.APPEND);
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      // The jar comes from h4.manager.jar when set, otherwise from the manager module's build
      // output; it is made absolute because both processes run in managerHome, where the relative
      // path would not resolve.
      String jar = Paths.get(System.getProperty("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar"))
            .toAbsolutePath().normalize().toString();
      // The loader.main property makes the same jar run InitDatabaseSchema instead of the manager,
      // with the copied settings; its output goes to init.out.
      Process init = new ProcessBuilder(java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar,
            "config/application.properties").directory(managerHome.toFile()).redirectErrorStream(true)
            .redirectOutput(managerHome.resolve("init.out").toFile()).start();
      // waitFor blocks until the schema tool exits and returns its exit code; any non-zero code
      // fails the setup and names the output file to read.
      assertEquals(0, init.waitFor(), "manager schema tool, see " + managerHome.resolve("init.out"));
      // Started without waiting: the manager comes up in the background, and
      // registerOnLocalManager polls until it answers; its settings are found in the config folder
      // of its working folder.
      manager = new ProcessBuilder(java, "-jar", jar).directory(managerHome.toFile()).redirectErrorStream(true)
            .redirectOutput(managerHome.resolve("manager.out").toFile()).start();
   }

   @AfterAll
   static void stopLocalManager() throws Exception {
      // Stays null when startLocalManager failed before the process was launched.
      if (manager != null) {
         // destroy asks for a normal termination; if the process is still alive after 30 seconds
         // it is killed forcibly and waited for, so no manager outlives the test run.
         manager.destroy();
         if (!manager.waitFor(30, TimeUnit.SECONDS)) {
            manager.destroyForcibly().waitFor();
         }
      }
   }

   static HttpResponse<String> call(String method, String path, String session, Object body) throws Exception {
      return call("https://127.0.0.1:" + PORT, method, path, session, body);
   }

   static HttpResponse<String> call(String base, String method, String path, String session, Object body) throws Exception {
      // A String body is sent verbatim, which lets tests post hand-written JSON; any other object
      // is serialised with Jackson, and null sends no body. Both JSON headers go out even on GET
      // and DELETE.
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSON.writeValueAsString(body)));
      // Without a session the request carries no X-VCAV-Auth header, as for a login or an
      // unauthenticated check.
      if (session != null) {
         req.header("X-VCAV-Auth", session);
      }
      // Responses of every status are returned as text; callers assert the status themselves.
      return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   static JsonNode json(HttpResponse<String> response) throws Exception {
      return JSON.readTree(response.body());
   }

   /**
    * Returns the raw response so tests can check refusals as well as successes.
    */
   static HttpResponse<String> login(String type, String user, String password) throws Exception {
      return call("POST", "/sessions", null,
            JSON.createObjectNode().put("type", type).put("username", user).put("password", password));
   }

   static String rootSession() throws Exception {
      HttpResponse<String> response = login("localOsCredentials", "root", ROOT_PASSWORD);
      assertEquals(200, response.statusCode(), response.body());
      // The session token comes back in the X-VCAV-Auth response header, not in the body;
      // orElseThrow fails the test when it is missing.
      return response.headers().firstValue("X-VCAV-Auth").orElseThrow();
   }

   /** What ConfigController does after its licence check: site, cloud director and lookup service. */
   void configure() throws Exception {
      // Makes configure idempotent: the first test that needs a configured site pays for it, and
      // later calls return at once because the database keeps the configuration between tests.
      if (configService.isConfigured().isConfigured) {
         return;
      }
      // The service calls run on the test thread, outside any HTTP request, so a system
      // authentication and a session id are put in place for them first.
      SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
      SessionHolder.set("cloud-test-setup");
      try {
         configService.configSite(new ConfigureSiteRequest(SITE, "cloud service test"));
         configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
         // The thumbprint is read from the test resource vc-inventory.json at
         // /lookupService/thumbprint rather than written here.
         configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
               JSON.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText()));
      } finally {
         // Cleared in finally so a failed call does not leave system authentication on the thread
         // for later tests.
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
   }

   String adminSession() throws Exception {
      // Ensures the site is configured before logging in as admin@System with vcdCredentials.
      configure();
      HttpResponse<String> response = login("vcdCredentials", "admin@System", "stand-in-admin");
      assertEquals(200, response.statusCode(), response.body());
      return response.headers().firstValue("X-VCAV-Auth").orElseThrow();
   }

   /** Waits for the local manager, logs in as root and registers the cloud's client certificate (README). */
   void registerOnLocalManager() throws Exception {
      if (registered) {
         return;
      }
      // The login body is built once and reused for every attempt.
      JsonNode root = JSON.createObjectNode().put("type", "localOsCredentials").put("username", "root").put("password", ROOT_PASSWORD);
      HttpResponse<String> login = null;
      // Loops until any response arrives; each pass first checks that the process is alive, so a
      // crashed manager fails at once instead of after the whole wait.
      for (int i = 0; login == null; i++) {
         assertTrue(manager.isAlive(), "the manager stopped, see " + managerHome.resolve("manager.out"));
         try {
            login = call(MANAGER, "POST", "/sessions", null, root);
         } catch (IOException notYet) {
            // i counts failed connections, each followed by a 500 ms sleep, so the wait ends with
            // a failure after 300 attempts, roughly 150 seconds.
            assertTrue(i < 300, "the manager does not listen, see " + managerHome.resolve("manager.out"));
            Thread.sleep(500);
         }
      }
      // Any response, even a refusal, ends the loop; the status is only checked here.
      assertEquals(200, login.statusCode(), login.body());
      String session = login.headers().firstValue("X-VCAV-Auth").orElseThrow();
      // This local variable hides the static flag of the same name, which is why the flag is set
      // through the class name below.
      HttpResponse<String> registered = call(MANAGER, "POST", "/api-client-auth", session, JSON.createObjectNode()
            .put("clientId", "cloud").put("clientCert", Base64.getEncoder().encodeToString(clientCert.getEncoded())));
      assertEquals(200, registered.statusCode(), registered.body());
      CloudServiceTest.registered = true;
   }

   /**
    * Polls every 200 ms for at most 600 more reads, about two minutes, while the state is QUEUED
    * or RUNNING; it returns the last task read whatever its state, so a timeout shows up as a
    * failed SUCCEEDED check in the caller.
    */
   static JsonNode finished(String session, String taskId) throws Exception {
      JsonNode task = json(call("GET", "/tasks/" + taskId, session, null));
      for (int i = 0; i < 600 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = json(call("GET", "/tasks/" + taskId, session, null));
      }
      return task;
   }

   static boolean any(JsonNode list, Predicate<JsonNode> p) {
      // Accepts either a page object, walking its items array, or a bare JSON array, so both list
      // shapes can be searched the same way.
      for (JsonNode item : list.has("items") ? list.get("items") : list) {
         if (p.test(item)) {
            return true;
         }
      }
      return false;
   }

   @Test
   void rootLogsInAndAWrongPasswordIsRefused() throws Exception {
      assertNotNull(rootSession());
      HttpResponse<String> refused = login("localOsCredentials", "root", ROOT_PASSWORD + "-wrong");
      assertEquals(401, refused.statusCode(), refused.body());
      // A refused login must not hand out a session header.
      assertFalse(refused.headers().firstValue("X-VCAV-Auth").isPresent());
      // Without a session even the about endpoint answers 401.
      assertEquals(401, call("GET", "/diagnostics/about", null, null).statusCode());
   }

   @Test
   void about() throws Exception {
      HttpResponse<String> about = call("GET", "/diagnostics/about", rootSession(), null);
      assertEquals(200, about.statusCode(), about.body());
      assertEquals("3f2b8e1c-6d4a-4c1e-9b57-0c3e5a7d9f02", json(about).get("instanceId").asText());
   }

   @Test
   void theLicenceCheckerRefusesKeysAndConfigurationStaysBehindIt() throws Exception {
      String root = rootSession();
      // A key in five-group form is refused with 400, and the GET below confirms the service stays
      // unlicensed.
      HttpResponse<String> key = call("POST", "/license", root, JSON.createObjectNode().put("key", "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"));
      assertEquals(400, key.statusCode(), key.body());
      HttpResponse<String> licence = call("GET", "/license", root, null);
      assertEquals(200, licence.statusCode(), licence.body());
      assertFalse(json(licence).get("isLicensed").asBoolean());

      ObjectNode site = JSON.createObjectNode().put("localSite", "other").put("localSiteDescription", "");
      ObjectNode vcd = JSON.createObjectNode().put("vcdUrl", "https://127.0.0.1:8443/api")
            .put("vcdUsername", "admin@System").put("vcdPassword", "stand-in-admin");
      ObjectNode ls = JSON.createObjectNode().put("url", "https://127.0.0.1:7444/lookupservice/sdk");
      // Each path is a one-element array; the body is chosen by the path's ending: site, vcloud,
      // otherwise the lookup service. Every one must fail with code ServiceNotLicensed, which is
      // why configure goes through ConfigService.
      for (String[] path : new String[][] {{"/config/site"}, {"/config/vcloud"}, {"/config/lookup-service"}}) {
         Object body = path[0].endsWith("site") ? site : path[0].endsWith("vcloud") ? vcd : ls;
         HttpResponse<String> refused = call("POST", path[0], root, body);
         assertEquals(400, refused.statusCode(), refused.body());
         assertEquals("ServiceNotLicensed", json(refused).get("code").asText());
      }
   }

   @Test
   void configuredSiteLogsInItsCloudDirectorUsersAndListsTheirInventory() throws Exception {
      String admin = adminSession();
      assertTrue(json(call("GET", "/config/is-configured", admin, null)).get("isConfigured").asBoolean());
      // The same user with a wrong password gets 401 even once the site is configured.
      assertEquals(401, login("vcdCredentials", "admin@System", "wrong").statusCode());

      JsonNode orgs = json(call("GET", "/inventory/orgs", admin, null));
      String org1 = null;
      // Scans every org and keeps the id of the one named org1; if none matches, org1 stays null
      // and the requests below carry orgId=null.
      for (JsonNode org : orgs.get("items")) {
         org1 = "org1".equals(org.get("name").asText()) ? org.get("id").asText() : org1;
      }
      HttpResponse<String> vdcs = call("GET", "/inventory/vdcs?orgId=" + org1, admin, null);
      assertEquals(200, vdcs.statusCode(), vdcs.body());
      // Only non-emptiness is checked, so any inventory size from StandInCloud passes.
      assertTrue(json(vdcs).get("items").size() > 0, vdcs.body());
      HttpResponse<String> vms = call("GET", "/inventory/vms?orgId=" + org1, admin, null);
      assertEquals(200, vms.statusCode(), vms.body());
      assertTrue(json(vms).get("items").size() > 0, vms.body());
   }

   @Test
   void policiesStartWithTheDefaultAndAreCreatedChangedAndDeleted() throws Exception {
      String admin = adminSession();
      JsonNode policy = json(call("GET", "/policies/default", admin, null));
      // Starts from the default policy so every field has a valid value; only the display name
      // changes.
      ObjectNode request = ((ObjectNode) policy.deepCopy()).put("displayName", "test policy");
      // retain drops every field not listed, such as the default's id, so the POST creates a new
      // policy from the writable fields alone.
      request.retain("displayName", "minRpo", "maxInstances", "maxPinnedInstances", "maxIncoming",
            "allowIncomingProtections", "allowOutgoingProtections", "allowOutgoingOnpremProtections",
            "allowIncomingMigrations", "allowOutgoingMigrations", "allowOutgoingOnpremMigrations", "onpremDataCap",
            "allowCustomSlaSettings", "allowNotificationConfiguration", "allowAdvancedRetentionRules");
      HttpResponse<String> created = call("POST", "/policies", admin, request);
      assertEquals(201, created.statusCode(), created.body());
      String id = json(created).get("id").asText();
      request.put("displayName", "test policy 2");
      // The PUT reuses the same body with the new name, and its response must echo it.
      assertEquals("test policy 2", json(call("PUT", "/policies/" + id, admin, request)).get("displayName").asText());
      assertEquals(204, call("DELETE", "/policies/" + id, admin, null).statusCode());
      // After deletion the id must be absent from the policy list.
      assertFalse(any(json(call("GET", "/policies", admin, null)), p -> id.equals(p.get("id").asText())));
   }

   /** An org's notification settings: set by the admin, read back by the org's own tenant; another org is not found. */
   @Test
   void orgNotificationSettingsAreKeptForTheOrg() throws Exception {
      String admin = adminSession();
      // Sent as a raw JSON string; the org is named both in the path and in the body.
      HttpResponse<String> updated = call("PATCH", "/config/notifications/orgs/org1", admin, "{\"org\": \"org1\", "
            + "\"rpoViolationThreshold\": 5, \"emailSettings\": {\"alertEmailTo\": [\"ops@org1.test\"]}}");
      assertEquals(200, updated.statusCode(), updated.body());
      // Logs in as org1's own admin; that session reads org1's settings and gets 404 for org2.
      HttpResponse<String> login = login("vcdCredentials", "orgadmin@org1", "stand-in-org1");
      String tenant = login.headers().firstValue("X-VCAV-Auth").orElseThrow();
      JsonNode config = json(call("GET", "/config/notifications/orgs/org1", tenant, null));
      // The threshold of 5 and the first alert address must come back unchanged.
      assertEquals(5, config.get("rpoViolationThreshold").asInt(), config.toString());
      assertEquals("ops@org1.test", config.at("/emailSettings/alertEmailTo/0").asText(), config.toString());
      assertEquals(404, call("GET", "/config/notifications/orgs/org2", tenant, null).statusCode());
   }

   /** Back on the cloud director's SMTP server with its password: the password is still set when the settings are read at a start. */
   @Test
   void theDefaultSmtpServersPasswordIsKeptForTheNextStart() throws Exception {
      String admin = adminSession();
      HttpResponse<String> updated = call("PATCH", "/config/notifications/provider", admin, "{\"emailSettings\": "
            + "{\"smtpServerPassword\": \"vcd-smtp-secret\", "
            + "\"smtpServerSettings\": {\"host\": \"\", \"port\": -1, \"isUseAuthentication\": false}}}");
      assertEquals(200, updated.statusCode(), updated.body());
      // init reads the stored provider settings again as a start would, so the check below sees
      // what a fresh start sees.
      notificationConfigService.init();
      assertTrue(notificationConfigService.getProviderConfig().emailSettings.smtpServerPasswordSet);
   }

   @Test
   void slaProfilesStartWithTheDefaultsAndAreCreatedChangedAndDeleted() throws Exception {
      String admin = adminSession();
      JsonNode gold = json(call("GET", "/sla-profiles/gold", admin, null));
      assertEquals("Gold", gold.get("displayName").asText());
      ObjectNode request = ((ObjectNode) gold.deepCopy()).put("displayName", "test profile");
      // Same trimming as for policies: only the listed fields are posted, so the copy of gold
      // becomes a new profile.
      request.retain("displayName", "description", "rpo", "dataConnectionType", "quiesced", "retentionPolicy", "initialSyncTime");
      HttpResponse<String> created = call("POST", "/sla-profiles", admin, request);
      assertEquals(201, created.statusCode(), created.body());
      String id = json(created).get("id").asText();
      // Only rpo changes on the PUT, and the response must echo 60.
      request.put("rpo", 60);
      assertEquals(60, json(call("PUT", "/sla-profiles/" + id, admin, request)).get("rpo").asInt());
      assertEquals(204, call("DELETE", "/sla-profiles/" + id, admin, null).statusCode());
      // After DELETE the profile is gone, so reading it answers 404.
      HttpResponse<String> gone = call("GET", "/sla-profiles/" + id, admin, null);
      assertEquals(404, gone.statusCode(), gone.body());
   }

   @Test
   void advisoriesTelemetryTasksAndHealth() throws Exception {
      String admin = adminSession();
      HttpResponse<String> advisories = call("GET", "/advisories", admin, null);
      assertEquals(200, advisories.statusCode(), advisories.body());
      // The first advisory comes from the StandInCloud data.
      assertTrue(advisories.body().contains("Maintenance window on Sunday"), advisories.body());
      // with a second advisory, the second page of one holds it
      StandInCloud cloud = StandInCloud.get();
      // Changes the shared StandInCloud instance while holding its monitor; the copy of the first
      // advisory keeps its other fields and gets a new id and message.
      synchronized (cloud) {
         Map<String, String> second = new HashMap<>(cloud.advisories.get(0));
         second.put("id", "urn:vcloud:advisory:80000000-0000-4000-8000-000000000002");
         second.put("message", "Upgrade on Monday");
         cloud.advisories.add(second);
      }
      // limit=1 with offset=1 asks for the second item alone: the page holds one item while total
      // counts both.
      JsonNode page = json(call("GET", "/advisories?limit=1&offset=1", admin, null));
      assertEquals(1, page.get("items").size(), page.toString());
      assertEquals(2, page.get("total").asInt(), page.toString());

      HttpResponse<String> telemetry = call("POST", "/config/telemetry", admin,
            JSON.createObjectNode().put("enabled", true).put("environment", "TESTING"));
      assertEquals(200, telemetry.statusCode(), telemetry.body());
      assertTrue(json(call("GET", "/config/telemetry", admin, null)).get("enabled").asBoolean());

      // The health check runs as a task: it answers 202 with a task id, which must appear in the
      // task list; its outcome is not awaited.
      HttpResponse<String> health = call("POST", "/diagnostics/health", admin, null);
      assertEquals(202, health.statusCode(), health.body());
      String id = json(health).get("id").asText();
      assertTrue(any(json(call("GET", "/tasks", admin, null)), t -> id.equals(t.get("id").asText())));
   }

   @Test
   void applianceSettings() throws Exception {
      String root = rootSession();
      // Both OS settings endpoints must answer 200 for root.
      for (String path : new String[] {"/os/ntp", "/os/sshd"}) {
         HttpResponse<String> response = call("GET", path, root, null);
         assertEquals(200, response.statusCode(), path + ": " + response.body());
      }
   }

   /**
    * The cloud restarted: a second start of the service, with the cloud director stand-in read back from its state file,
    * still finds the plugin registered at configuration and publishes it to org1 as it gives org1 a policy.
    */
   @Test
   void aPolicyIsGivenToAnOrgAfterTheCloudRestarts() throws Exception {
      // Configuration, plugin registration included, is made in the first context and stored in
      // the database the restarted context reads.
      configure();
      // Base URL of the second context, which runs on its own ports alongside the first.
      String base = "https://127.0.0.1:18146";
      // The running StandInCloud is kept aside and reset to null so the second start reads its
      // state back from the file; finally puts the original back for later tests.
      StandInCloud running = StandInCloud.get();
      StandInCloud.reset(null);
      // try-with-resources closes the second context at the end, even when an assertion fails.
      try (ConfigurableApplicationContext restarted = SpringApplication.run(Application.class,
            "--http.endpoint.port=18186", "--https.endpoint.port=18146", "--api.port=18543")) {
         String admin = call(base, "POST", "/sessions", null, JSON.createObjectNode().put("type", "vcdCredentials")
               .put("username", "admin@System").put("password", "stand-in-admin")).headers().firstValue("X-VCAV-Auth").orElseThrow();
         // The plugin status must read OK without configuring again.
         assertEquals("OK", json(call(base, "GET", "/config/vcloud/plugin", admin, null)).get("status").asText());
         ObjectNode policy = ((ObjectNode) json(call(base, "GET", "/policies/default", admin, null)))
               .put("displayName", "restart policy").put("allowIncomingProtections", true);
         // The default's id and orgs are removed so the POST creates a new policy.
         policy.remove(List.of("id", "orgs"));
         String id = json(call(base, "POST", "/policies", admin, policy)).get("id").asText();
         // Giving the policy to org1 answers 202; the assignment is checked through the log line
         // below.
         assertEquals(202, call(base, "PATCH", "/policies/" + id + "/orgs/org1", admin, null).statusCode());
         // Both contexts write to the log file named by the logging.file.name property set during
         // setup.
         String log = Files.readString(Paths.get(System.getProperty("logging.file.name")));
         assertTrue(log.contains("Replication policy '" + id + "' assigned to organization 'org1'"), "see the log");
      } finally {
         StandInCloud.reset(running);
      }
   }

   /** The bundle gathers the local manager's; removing it removes the manager's copy too (h4manager keeps none). */
   @Test
   void supportBundleIsMadeAsATaskAndListed() throws Exception {
      // The site must be configured and the manager must accept the cloud's certificate before the
      // bundle can gather the manager's part.
      configure();
      registerOnLocalManager();
      String root = rootSession();
      // Requests a bundle with an empty onprems list.
      HttpResponse<String> task = call("POST", "/diagnostics/bundles", root, "{\"onprems\": []}");
      assertEquals(202, task.statusCode(), task.body());
      JsonNode done = finished(root, json(task).get("id").asText());
      assertEquals("SUCCEEDED", done.get("state").asText(), done.toString());
      // The finished task's result holds the bundle id, used to find the bundle in the list and to
      // remove it.
      String bundle = done.get("result").get("id").asText();
      assertTrue(any(json(call("GET", "/diagnostics/bundles", root, null)), b -> bundle.equals(b.get("id").asText())));
      HttpResponse<String> removal = call("DELETE", "/diagnostics/bundles/" + bundle, root, null);
      assertEquals(202, removal.statusCode(), removal.body());
      JsonNode removed = finished(root, json(removal).get("id").asText());
      assertEquals("SUCCEEDED", removed.get("state").asText(), removed.toString());
      // The manager's bundle folder is checked for an entry named by the same id.
      assertFalse(Files.exists(managerHome.resolve("diagnostics.bundle").resolve(bundle)), "the manager's copy stays");
   }

   /** The cloud's backup first gathers the local manager's; it is listed, downloaded, restored and removed. */
   @Test
   void backupsNeedAStrongPasswordGatherTheManagersAndAreDownloadedRestoredAndRemoved() throws Exception {
      configure();
      registerOnLocalManager();
      String root = rootSession();
      // A short password is refused with 400 instead of starting a task.
      HttpResponse<String> weak = call("POST", "/backups", root, "{\"password\": \"weak\"}");
      assertEquals(400, weak.statusCode(), weak.body());
      HttpResponse<String> task = call("POST", "/backups", root, "{\"password\": \"Backup-Passw0rd!\"}");
      assertEquals(202, task.statusCode(), task.body());
      // The task's workflowInfo names the resource type backup.
      assertEquals("backup", json(task).get("workflowInfo").get("resourceType").asText());
      JsonNode done = finished(root, json(task).get("id").asText());
      assertEquals("SUCCEEDED", done.get("state").asText(), done.toString());
      String id = done.get("result").get("id").asText();
      assertTrue(any(json(call("GET", "/backups", root, null)), b -> id.equals(b.get("id").asText())));
      // The manager's archive is expected inside the cloud's backup folder under
      // <id>/manager/manager-<id>.tar.bz2; a missing file makes Files.size throw and fails the
      // test.
      Path managers = Paths.get(System.getProperty("backup.folder"), id, "manager", "manager-" + id + ".tar.bz2");
      assertTrue(Files.size(managers) > 0, managers.toString());

      // Downloaded as raw bytes with an octet-stream Accept header, since call only handles text.
      HttpResponse<byte[]> archive = http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + PORT + "/backups/" + id))
            .header("Accept", "application/octet-stream").header("X-VCAV-Auth", root).build(), HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, archive.statusCode());
      // The first three bytes must be BZh, the signature that starts a bzip2 stream.
      assertEquals("BZh", new String(archive.body(), 0, 3));

      // The downloaded bytes are posted back for restore, with the backup password in the Secret
      // header instead of the body.
      HttpResponse<String> restore = http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + PORT + "/backups/restore"))
            .header("Accept", "application/json").header("Content-Type", "application/octet-stream")
            .header("X-VCAV-Auth", root).header("Secret", "Backup-Passw0rd!")
            .POST(HttpRequest.BodyPublishers.ofByteArray(archive.body())).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(202, restore.statusCode(), restore.body());
      JsonNode restored = finished(root, json(restore).get("id").asText());
      assertEquals("SUCCEEDED", restored.get("state").asText(), restored.toString());

      HttpResponse<String> removal = call("DELETE", "/backups/" + id, root, null);
      assertEquals(202, removal.statusCode(), removal.body());
      JsonNode removed = finished(root, json(removal).get("id").asText());
      assertEquals("SUCCEEDED", removed.get("state").asText(), removed.toString());
      // After removal the manager's backup folder must hold no entry under the same id.
      assertFalse(Files.exists(managerHome.resolve("backup").resolve(id)), "the manager's copy stays");
   }
}
