package com.vmware.h4.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.replication.VappReplicationService;
import com.vmware.h4.cloud.replication.VappReplicationServiceFactory;
import com.vmware.h4.cloud.replication.VmReplicationServiceFactory;
import com.vmware.h4.cloud.security.VcloudCredsAuthenticationProvider;
import com.vmware.h4.cloud.security.VcloudToken;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.cloud.session.VcdSession;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.spring.security.creds.token.VcdCredentialsToken;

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
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Cloud VM and vApp replications on one site (site-a to site-a, org1's VDC as destination), with the local manager
 * (010's jar, https://127.0.0.1:8044) and the local replicator (012's start script, https://127.0.0.1:8043) beside
 * the cloud; the cloud director stand-in and the replicator share the vCenter stand-in's state file. Replications
 * are started as the controllers do after their licence check, in a cloud director user's session; the rest goes
 * through the API.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CloudReplicationTest {

   static final String CLOUD = "https://127.0.0.1:18049";
   static final String MANAGER = "https://127.0.0.1:8044";
   static final String REPLICATOR = "https://127.0.0.1:8043";
   static final String SITE = "site-a";
   static final String VDC = "d0000000-0000-4000-8000-000000000001";
   static final String WEB_01 = "60000000-0000-4000-8000-000000000001";
   static final String DB_01 = "60000000-0000-4000-8000-000000000002";
   static final String APP_VAPP = "50000000-0000-4000-8000-000000000002";
   static final String GOLD = "f0000000-0000-4000-8000-000000000001";
   static final String VC = "5e8ca4a4-5b4f-4b5d-9d3e-2f3a1a6c7b10";
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   static final ObjectMapper JSON = new ObjectMapper();
   static HttpClient http;
   static Path home;
   static Process manager;
   static Process replicator;
   static boolean joined;

   @Autowired
   ConfigService configService;

   @Autowired
   VcloudCredsAuthenticationProvider vcloudLogin;

   @Autowired
   SessionRepo sessionRepo;

   @Autowired
   VmReplicationServiceFactory vmReplications;

   @Autowired
   VappReplicationServiceFactory vappReplications;

   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   static Path settings(String shipped, String name, String database, String own) throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
      Path config = Files.createDirectories(home.resolve(name).resolve("config"));
      Files.copy(Paths.get(shipped), config.resolve("application.properties"));
      Files.writeString(config.resolve("application.properties"),
            "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + database + "\n" + own, StandardOpenOption.APPEND);
      return config.resolve("application.properties");
   }

   /** The cloud (this JVM), its manager and its replicator, each with its own database and folder; one vCenter state file. */
   @BeforeAll
   static void startServices() throws Exception {
      home = Files.createTempDirectory("h4cloud-repl");
      String vcState = home.resolve("vc-state.json").toString();
      System.setProperty("vc.state.file", vcState);
      Path cloud = settings("config/application.properties", "cloud", "h4cloud_repl", "");
      for (String folder : new String[] {"backup", "restore", "support"}) {
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               Files.createDirectories(home.resolve("cloud").resolve(folder)).toString());
      }
      System.setProperty("h4.config.folder", cloud.getParent().toString());
      System.setProperty("spring.config.location", cloud.toString());
      System.setProperty("http.endpoint.port", "18089");
      System.setProperty("https.endpoint.port", "18049");
      System.setProperty("api.port", "18449");
      System.setProperty("logging.file.name", home.resolve("cloud/cloud.log").toString());
      InitDatabaseSchema.main(new String[] {cloud.toString()});
      // the schema tool's own setting; the service runs on the schema as it is
      System.clearProperty("spring.jpa.hibernate.ddl-auto");

      StringBuilder own = new StringBuilder("logging.file.name=").append(home.resolve("manager/manager.log")).append('\n');
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(home.resolve("manager").resolve(folder))).append('\n');
      }
      Path managerConfig = Files.createDirectories(home.resolve("manager/config"));
      Files.copy(Paths.get("../010_manager/config/logback.xml"), managerConfig.resolve("logback.xml"));
      own.append("logging.config=").append(managerConfig.resolve("logback.xml")).append('\n');
      settings("../010_manager/config/application.properties", "manager", "h4manager_repl", own.toString());
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      String jar = Paths.get(System.getProperty("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar"))
            .toAbsolutePath().normalize().toString();
      Process init = new ProcessBuilder(java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar,
            "config/application.properties").directory(home.resolve("manager").toFile()).redirectErrorStream(true)
            .redirectOutput(home.resolve("manager/init.out").toFile()).start();
      assertEquals(0, init.waitFor(), "manager schema tool, see " + home.resolve("manager/init.out"));
      manager = new ProcessBuilder(java, "-Xmx700m", "-jar", jar).directory(home.resolve("manager").toFile())
            .redirectErrorStream(true).redirectOutput(home.resolve("manager/manager.out").toFile()).start();

      settings("../012_replicator/config/application.properties", "replicator", "h4replicator_repl",
            "keystore.location=/opt/vmware/h4/replicator/config/replicator.p12\nvc.state.file=" + vcState + "\n");
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", home.resolve("replicator").toString())
            .redirectErrorStream(true).redirectOutput(home.resolve("replicator/replicator.out").toFile());
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx700m");
      replicator = run.start();

      http = CloudServiceTest.trustingClient();
   }

   @AfterAll
   static void stopServices() throws Exception {
      for (Process p : new Process[] {replicator, manager}) {
         if (p != null) {
            p.destroy();
            if (!p.waitFor(90, TimeUnit.SECONDS)) {
               p.destroyForcibly().waitFor();
            }
         }
      }
   }

   static HttpResponse<String> call(String base, String method, String path, String session, Object body) throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSON.writeValueAsString(body)));
      if (session != null) {
         req.header("X-VCAV-Auth", session);
      }
      return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   static JsonNode json(String method, String path, String session, Object body) throws Exception {
      return JSON.readTree(call(CLOUD, method, path, session, body).body());
   }

   /** A session on a service that may still be starting. */
   static String login(String base, String type, String user, String password, Process service) throws Exception {
      ObjectNode credentials = JSON.createObjectNode().put("type", type).put("username", user).put("password", password);
      for (int i = 0; ; i++) {
         assertTrue(service == null || service.isAlive(), "a service beside the cloud stopped, see " + home);
         try {
            HttpResponse<String> response = call(base, "POST", "/sessions", null, credentials);
            assertEquals(200, response.statusCode(), response.body());
            return response.headers().firstValue("X-VCAV-Auth").orElseThrow();
         } catch (IOException notYet) {
            assertTrue(i < 300, base + " does not listen, see " + home);
            Thread.sleep(500);
         }
      }
   }

   /** The task a call answered, once it has ended. */
   static JsonNode finished(String session, JsonNode task) throws Exception {
      assertTrue(task.has("state"), task.toString());
      for (int i = 0; i < 600 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = json("GET", "/tasks/" + task.get("id").asText(), session, null);
      }
      return task;
   }

   static JsonNode succeeded(String session, String method, String path, Object body) throws Exception {
      JsonNode done = finished(session, json(method, path, session, body));
      assertEquals("SUCCEEDED", done.get("state").asText(), method + " " + path + ": " + done);
      return done;
   }

   /**
    * The site as the README joins it: the manager's site and the cloud's certificate, the replicator beside the manager
    * with its lookup service, the cloud configured as ConfigController does after its licence check, and a policy that
    * lets org1 protect its VMs.
    */
   String tenant() throws Exception {
      if (!joined) {
         String root = login(MANAGER, "localOsCredentials", "root", ROOT_PASSWORD, manager);
         assertEquals(200, call(MANAGER, "POST", "/config/site", root, JSON.createObjectNode().put("site", SITE)).statusCode());
         assertEquals(200, call(MANAGER, "POST", "/api-client-auth", root, JSON.createObjectNode().put("clientId", "cloud")
               .put("clientCert", Base64.getEncoder().encodeToString(clientCert.getEncoded()))).statusCode());
         login(REPLICATOR, "localOsCredentials", "root", ROOT_PASSWORD, replicator);
         HttpResponse<String> local = call(MANAGER, "POST", "/replicators/local", root, JSON.createObjectNode()
               .put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!"));
         assertEquals(200, local.statusCode(), local.body());
         String thumbprint = JSON.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText();
         HttpResponse<String> ls = call(MANAGER, "POST", "/config/replicators/local/lookup-service", root, JSON.createObjectNode()
               .put("url", "https://127.0.0.1:7444/lookupservice/sdk").put("thumbprint", thumbprint));
         assertEquals(200, ls.statusCode(), ls.body());

         SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
         SessionHolder.set("cloud-repl-setup");
         try {
            configService.configSite(new ConfigureSiteRequest(SITE, "one site"));
            configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
            configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk", thumbprint));
         } finally {
            SessionHolder.clear();
            SecurityContextHolder.clearContext();
         }
         String admin = login(CLOUD, "vcdCredentials", "admin@System", "stand-in-admin", null);
         ObjectNode policy = (ObjectNode) json("GET", "/policies/default", admin, null);
         policy.retain("minRpo", "maxInstances", "maxPinnedInstances", "maxIncoming", "allowOutgoingOnpremProtections",
               "allowIncomingMigrations", "allowOutgoingMigrations", "allowOutgoingOnpremMigrations", "onpremDataCap",
               "allowCustomSlaSettings", "allowNotificationConfiguration", "allowAdvancedRetentionRules");
         policy.put("displayName", "protections").put("allowIncomingProtections", true).put("allowOutgoingProtections", true);
         String id = json("POST", "/policies", admin, policy).get("id").asText();
         assertEquals(202, call(CLOUD, "PATCH", "/policies/" + id + "/orgs/org1", admin, null).statusCode());
         joined = true;
      }
      return login(CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1", null);
   }

   static String settings(String source) {
      return "{\"source\": " + source + ", \"destination\": {\"type\": \"vcloud\", \"site\": \"" + SITE + "\", \"vdc\": \"" + VDC
            + "\"}, \"rpo\": 60, \"dataConnectionType\": \"ENCRYPTED_COMPRESSED\", \"quiesced\": false, \"retentionPolicy\": "
            + "{\"rules\": [{\"numberOfInstances\": 2, \"distance\": 60}]}, \"initialSyncTime\": 0, \"isMigration\": false}";
   }

   /** What VmReplicationController and VappReplicationController do after their licence check, in org1's admin session. */
   JsonNode startBehindTheLicenceCheck(String source) throws Exception {
      return startBehindTheLicenceCheck(source, settings(source));
   }

   JsonNode startBehindTheLicenceCheck(String source, String json) throws Exception {
      CloudReplicationSettings settings = JSON.readValue(json, CloudReplicationSettings.class);
      VcloudToken token = (VcloudToken) vcloudLogin.authenticate(new VcdCredentialsToken("orgadmin@org1", "stand-in-org1"));
      VcloudToken.VcloudDetails user = (VcloudToken.VcloudDetails) token.getDetails();
      String session = UUID.randomUUID().toString();
      sessionRepo.extend(session, token.getSite(), new VcdSession(user.user, user.org, user.accessToken));
      SessionHolder.set(session);
      SecurityContextHolder.getContext().setAuthentication(token);
      try {
         Object task = source.contains("\"vapp\"") || source.contains("\"vcVapp\"")
               ? ((VappReplicationService) vappReplications.provider(Optional.empty())).start(settings, Optional.empty())
               : vmReplications.provider(Optional.empty()).start(settings, false, Optional.empty());
         return JSON.valueToTree(task);
      } finally {
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
   }

   /** A replication started behind the check, once it has ended; until the manager has reached its new replicator, again. */
   JsonNode replicate(String tenant, String source) throws Exception {
      return replicate(tenant, source, settings(source));
   }

   JsonNode replicate(String tenant, String source, String json) throws Exception {
      JsonNode created = finished(tenant, startBehindTheLicenceCheck(source, json));
      for (int i = 0; "FailedToDetermineReplicator".equals(created.at("/error/code").asText()) && i < 60; i++) {
         Thread.sleep(2000);
         created = finished(tenant, startBehindTheLicenceCheck(source, json));
      }
      assertEquals("SUCCEEDED", created.get("state").asText(), created.toString());
      return created;
   }

   /** The power state of the vCenter VM that a recovery made of the source VM (same name, another moref), as the manager sees it. */
   static String recoveredVcPower(String name, String sourceMoref) throws Exception {
      String root = login(MANAGER, "localOsCredentials", "root", ROOT_PASSWORD, manager);
      StringBuilder states = new StringBuilder();
      for (JsonNode vm : JSON.readTree(call(MANAGER, "GET", "/inventory/" + SITE + "/" + VC + "/vms?name=" + name, root, null).body()).get("items")) {
         if (!vm.get("id").asText().equals(sourceMoref)) {
            states.append(vm.get("powerState").asText());
         }
      }
      return states.toString();
   }

   /**
    * The usage meter's record of a started VM replication (UsageMeterService's file, whose folder the setup command makes);
    * the job's listener writes it just after the task is stored as done.
    */
   static void assertMeteredAsStarted(String replicationId) throws Exception {
      Path file = Paths.get("/opt/vmware/h4/cloud/billing/replications.json");
      for (int i = 0; i < 50; i++) {
         if (Files.exists(file)) {
            try (MappingIterator<JsonNode> records = JSON.readerFor(JsonNode.class).readValues(file.toFile())) {
               if (records.readAll().stream().anyMatch(r -> replicationId.equals(r.path("id").asText()))) {
                  return;
               }
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no usage meter record of " + replicationId + " in " + file);
   }

   @Test
   void vmReplicationIsCreatedBehindTheLicenceCheckThenSyncedPausedReconfiguredMovedAndDeleted() throws Exception {
      String tenant = tenant();
      String web01 = "{\"type\": \"vm\", \"site\": \"" + SITE + "\", \"vmId\": \"" + WEB_01 + "\"}";
      HttpResponse<String> refused = call(CLOUD, "POST", "/vm-replications", tenant, settings(web01));
      assertEquals("ServiceNotLicensed", JSON.readTree(refused.body()).get("code").asText(), refused.body());

      JsonNode created = replicate(tenant, web01);
      String id = created.at("/result/id").asText();
      String path = "/vm-replications/" + id;
      assertEquals(1, json("GET", "/vm-replications/summary", tenant, null).get("totalCount").asInt());
      assertMeteredAsStarted(id);

      succeeded(tenant, "POST", path + "/sync", null);
      assertEquals(1, json("GET", path + "/instances", tenant, null).size());
      JsonNode hardware = json("GET", path + "/virtual-hardware", tenant, null);
      assertEquals(2, hardware.get("cpus").asInt(), hardware.toString());
      assertEquals(4096, hardware.get("memoryMB").asInt());
      succeeded(tenant, "POST", path + "/pause", null);
      assertTrue(json("GET", path, tenant, null).get("isPaused").asBoolean());
      succeeded(tenant, "POST", path + "/resume", null);
      succeeded(tenant, "PATCH", path, "{\"rpo\": 30, \"dataConnectionType\": \"ENCRYPTED_COMPRESSED\", \"quiesced\": false, "
            + "\"retentionPolicy\": {\"rules\": [{\"numberOfInstances\": 3, \"distance\": 30}]}, \"initialSyncTime\": 0}");
      succeeded(tenant, "POST", path + "/storage-profile", "{\"storageProfileId\": \"" + GOLD + "\"}");
      JsonNode details = json("GET", path, tenant, null);
      assertFalse(details.get("isPaused").asBoolean());
      assertEquals(30, details.at("/settings/rpo").asInt());
      assertEquals(GOLD, details.get("storageProfile").asText());

      succeeded(tenant, "DELETE", path, null);
      assertEquals(0, json("GET", "/vm-replications", tenant, null).get("items").size());
   }

   @Test
   void testFailoverCleanupAndFailoverRecoverTheVmIntoTheDestinationVdcAndReverseNeedsTheLicence() throws Exception {
      String tenant = tenant();
      JsonNode created = replicate(tenant, "{\"type\": \"vm\", \"site\": \"" + SITE + "\", \"vmId\": \"" + DB_01 + "\"}");
      String path = "/vm-replications/" + created.at("/result/id").asText();
      succeeded(tenant, "POST", path + "/sync", null);

      succeeded(tenant, "POST", path + "/failover-test", "{\"type\": \"vcloud\", \"powerOn\": false, \"sync\": false}");
      JsonNode recovery = json("GET", path, tenant, null).at("/destinationState/recoveryInfo");
      assertEquals("TEST", recovery.get("recoveryState").asText(), recovery.toString());
      JsonNode testVm = json("GET", "/inventory/vms/" + recovery.get("vcdVmId").asText(), tenant, null);
      assertEquals(4, testVm.get("cpus").asInt(), testVm.toString());
      assertEquals(2, testVm.get("disks").size());
      assertEquals("POWERED_OFF", testVm.get("status").asText());
      assertEquals("poweredOff", recoveredVcPower("db-01", "vm-101"));
      succeeded(tenant, "DELETE", path + "/failover-test", null);
      assertFalse(json("GET", "/inventory/vms", tenant, null).toString().contains(recovery.get("vcdVmId").asText()));

      succeeded(tenant, "POST", path + "/failover", "{\"type\": \"vcloud\", \"powerOn\": true, \"consolidate\": false}");
      recovery = json("GET", path, tenant, null).at("/destinationState/recoveryInfo");
      assertEquals("COMPLETE", recovery.get("recoveryState").asText(), recovery.toString());
      JsonNode recovered = json("GET", "/inventory/vms/" + recovery.get("vcdVmId").asText(), tenant, null);
      assertEquals("db-01", recovered.get("name").asText(), recovered.toString());
      assertEquals(VDC, recovered.get("vdcId").asText());
      assertEquals("POWERED_ON", recovered.get("status").asText());
      assertEquals("poweredOn", recoveredVcPower("db-01", "vm-101"));

      JsonNode reverse = finished(tenant, json("POST", path + "/reverse", tenant, "{}"));
      assertEquals("ServiceNotLicensed", reverse.at("/error/code").asText(), reverse.toString());
   }

   @Test
   void vappReplicationIsCreatedBehindTheLicenceCheckAndRecoveredThroughARecoveryPlan() throws Exception {
      String tenant = tenant();
      String app = "{\"type\": \"vapp\", \"site\": \"" + SITE + "\", \"vappId\": \"" + APP_VAPP + "\"}";
      HttpResponse<String> refused = call(CLOUD, "POST", "/vapp-replications", tenant, settings(app));
      assertEquals("ServiceNotLicensed", JSON.readTree(refused.body()).get("code").asText(), refused.body());
      String id = replicate(tenant, app).at("/result/id").asText();
      JsonNode vapp = json("GET", "/vapp-replications/" + id, tenant, null);
      assertEquals("app-01", vapp.at("/vmReplications/0/vmName").asText(), vapp.toString());
      assertMeteredAsStarted(vapp.at("/vmReplications/0/id").asText());
      succeeded(tenant, "POST", "/vm-replications/" + vapp.at("/vmReplications/0/id").asText() + "/sync", null);
      // the settings of a vApp's storage profile name each VM replication by its id
      String vm = vapp.at("/vmReplications/0/id").asText();
      succeeded(tenant, "POST", "/vapp-replications/" + id + "/storage-profile",
            "{\"storageProfileSettings\": {\"" + vm + "\": {\"storageProfileId\": \"" + GOLD + "\"}}}");
      assertEquals(GOLD, json("GET", "/vm-replications/" + vm, tenant, null).get("storageProfile").asText());

      String plan = json("POST", "/recovery-plans", tenant, "{\"displayName\": \"app\", \"isMigration\": false}").get("id").asText();
      JsonNode step = json("POST", "/recovery-plans/" + plan + "/steps", tenant, "{\"name\": \"app\", \"replications\": "
            + "[{\"replicationId\": \"" + id + "\", \"resourceName\": \"app\", \"resourceType\": \"VAPP\"}]}");
      assertEquals(1, step.get("sequence").asInt(), step.toString());
      succeeded(tenant, "POST", "/recovery-plans/" + plan + "/validate/TEST_FAILOVER", null);
      assertEquals("TEST", succeeded(tenant, "POST", "/recovery-plans/" + plan + "/test", "{\"validate\": true}")
            .at("/result/executionInfo/lastOperation").asText());
      succeeded(tenant, "DELETE", "/recovery-plans/" + plan + "/test", null);
      JsonNode failover = succeeded(tenant, "POST", "/recovery-plans/" + plan + "/failover", "{\"validate\": true}");
      assertEquals("COMPLETE", failover.at("/result/executionInfo/state").asText(), failover.toString());
      assertEquals(3, json("GET", "/recovery-plans/" + plan + "/executions", tenant, null).get("items").size());
      String recovered = json("GET", "/vapp-replications/" + id, tenant, null).at("/vmReplications/0/destinationState/recoveryInfo/vcdVmId").asText();
      JsonNode recoveredVm = json("GET", "/inventory/vms/" + recovered, tenant, null);
      assertEquals("app-01", recoveredVm.get("name").asText());
      assertEquals("POWERED_ON", recoveredVm.get("status").asText());
      assertEquals("poweredOn", recoveredVcPower("app-01", "vm-102"));
   }

   @Test
   void coldMigrationsAreConfiguredOnTheDataMoverAndATemplateServesItsIso() throws Exception {
      String tenant = tenant();
      String admin = login(CLOUD, "vcdCredentials", "admin@System", "stand-in-admin", null);
      assertTrue(succeeded(admin, "POST", "/config/cold-migrations", "{\"configure\": true}").at("/result/configured").asBoolean());
      String template = json("POST", "/cold-migration-templates", tenant, "{\"name\": \"web\", \"vdcId\": \"" + VDC
            + "\", \"powerOn\": false, \"delayedSync\": false}").get("id").asText();
      assertEquals(template, json("GET", "/cold-migration-templates", tenant, null).at("/items/0/id").asText());
      assertEquals(200, call(CLOUD, "GET", "/cold-migration-templates/" + template + "/live-iso", tenant, null).statusCode());
      assertEquals(0, json("GET", "/cold-migrations", tenant, null).get("total").asInt());
      assertEquals(204, call(CLOUD, "DELETE", "/cold-migration-templates/" + template, tenant, null).statusCode());
      assertEquals(0, json("GET", "/cold-migration-templates", tenant, null).get("total").asInt());
   }
}
