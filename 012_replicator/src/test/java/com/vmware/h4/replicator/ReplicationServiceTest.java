package com.vmware.h4.replicator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.util.HashUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Replications end to end on one site: the manager from 010's executable jar (its shipped settings, its schema
 * tool), paired with this replicator (the pairing rows written as pairing writes them, both sides), which is source
 * and destination on the virtualization manager stand-in's inventory. Every call goes to the manager's API.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplicationServiceTest {
   static final ObjectMapper JSON = new ObjectMapper();
   static final String ROOT_PASSWORD = ReplicatorServiceTest.ROOT_PASSWORD;
   static final Properties SETTINGS = new Properties();
   static final Properties MANAGER_SETTINGS = new Properties();
   static final JsonNode INVENTORY;
   static Path managerHome;
   static Process manager;
   static HttpClient http;
   static String session;
   /** The replications the tests made, stopped at the end. */
   static final List<String> replications = new ArrayList<>();
   static String replication;

   static {
      try {
         Path home = Files.createTempDirectory("h4replicator");
         try (InputStream in = new FileInputStream("config/application.properties")) {
            SETTINGS.load(in);
         }
         Path config = Files.createDirectories(home.resolve("config"));
         for (String folder : new String[] {"backup", "restore", "diagnostics.bundle"}) {
            SETTINGS.setProperty(folder + ".folder", Files.createDirectories(home.resolve(folder)).toString());
         }
         SETTINGS.setProperty("keystore.location", config.resolve("replicator.p12").toString());
         SETTINGS.setProperty("hbr.cert.location", config.resolve("hbrsrv.pem").toString());
         SETTINGS.setProperty("logging.file.name", home.resolve("logs/replicator.log").toString());
         String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
         ReplicatorServiceTest.run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
               "-storetype", SETTINGS.getProperty("keystore.type"), "-alias", SETTINGS.getProperty("keystore.alias"),
               "-keystore", SETTINGS.getProperty("keystore.location"),
               "-storepass", SETTINGS.getProperty("keystore.password"),
               "-keypass", SETTINGS.getProperty("keystore.keypassword"),
               "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost");
         ReplicatorServiceTest.run(keytool, "-exportcert", "-rfc", "-alias", SETTINGS.getProperty("keystore.alias"),
               "-keystore", SETTINGS.getProperty("keystore.location"),
               "-storepass", SETTINGS.getProperty("keystore.password"),
               "-file", SETTINGS.getProperty("hbr.cert.location"));
         try (OutputStream out = new FileOutputStream(config.resolve("application.properties").toFile())) {
            SETTINGS.store(out, null);
         }
         System.setProperty("h4.config.folder", config.toString());
         System.setProperty("spring.config.additional-location", "file:" + config + "/");
         InitDatabaseSchema.main(new String[] {config.resolve("application.properties").toString()});
         try (InputStream in = ReplicationServiceTest.class.getResourceAsStream("/vc-inventory.json")) {
            INVENTORY = JSON.readTree(in);
         }
         try (InputStream in = new FileInputStream("../010_manager/config/application.properties")) {
            MANAGER_SETTINGS.load(in);
         }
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

   @Autowired
   MockMvc mvc;

   /** The manager as its start command runs it, in a working folder of its own, on a fresh schema. */
   @BeforeAll
   static void startManager() throws Exception {
      managerHome = Files.createTempDirectory("h4manager");
      Path config = Files.createDirectories(managerHome.resolve("config"));
      Files.copy(Paths.get("../010_manager/config/application.properties"), config.resolve("application.properties"));
      Files.copy(Paths.get("../010_manager/config/logback.xml"), config.resolve("logback.xml"));
      StringBuilder own = new StringBuilder("\n");
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(managerHome.resolve(folder))).append('\n');
      }
      own.append("logging.config=").append(config.resolve("logback.xml")).append('\n')
            .append("logging.file.name=").append(managerHome.resolve("manager.log")).append('\n');
      Files.writeString(config.resolve("application.properties"), own, java.nio.file.StandardOpenOption.APPEND);
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      String jar = Paths.get(System.getProperty("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar"))
            .toAbsolutePath().normalize().toString();
      Process init = new ProcessBuilder(java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar,
            "config/application.properties").directory(managerHome.toFile()).redirectErrorStream(true)
            .redirectOutput(managerHome.resolve("init.out").toFile()).start();
      assertThat(init.waitFor()).as("manager schema tool, see " + managerHome.resolve("init.out")).isZero();
      manager = new ProcessBuilder(java, "-Xmx700m", "-jar", jar).directory(managerHome.toFile()).redirectErrorStream(true)
            .redirectOutput(managerHome.resolve("manager.out").toFile()).start();
      for (int i = 0; i < 120 && session == null; i++) {
         try {
            HttpResponse<String> login = call("POST", "/sessions", "{\"type\": \"localOsCredentials\", \"username\": \"root\", "
                  + "\"password\": \"" + ROOT_PASSWORD + "\"}");
            session = login.headers().firstValue("X-VCAV-Auth").orElse(null);
         } catch (java.io.IOException notYet) {
            Thread.sleep(1000);
         }
      }
      assertThat(session).as("manager login, see " + managerHome.resolve("manager.out")).isNotNull();
      call("POST", "/config/site", "{\"site\": \"site1\"}");
   }

   /** The replications stop, the pairing rows go, and the manager ends (its shutdown may take a minute). */
   @AfterAll
   static void stopManager(@Autowired ManagerRepo managerRepo) throws Exception {
      try {
         for (String id : replications) {
            finished(call("DELETE", "/replications/" + id + "?diskCleanup=REMOVE_ALL", null));
         }
         try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/h4manager", "postgres", "");
               PreparedStatement delete = db.prepareStatement("DELETE FROM replicator WHERE instance_id = ?")) {
            delete.setObject(1, UUID.fromString(SETTINGS.getProperty("instance.uuid")));
            delete.executeUpdate();
         }
         managerRepo.remove(managerId());
      } finally {
         manager.destroy();
         if (!manager.waitFor(120, TimeUnit.SECONDS)) {
            manager.destroyForcibly().waitFor();
         }
      }
   }

   @Test
   @Order(1)
   void replicationIsCreatedListedAndSummed(@Autowired SecretKeeper secretKeeper, @Autowired ManagerRepo managerRepo)
         throws Exception {
      pair(secretKeeper, managerRepo);
      replication = start("vm-101");
      JsonNode details = json(call("GET", "/replications/" + replication, null));
      assertThat(details.get("vmName").asText()).isEqualTo("db-01");
      assertThat(details.at("/destinationState/state").asText()).isEqualTo("idle");
      assertThat(json(call("GET", "/replications", null)).findValuesAsText("id")).contains(replication);
      assertThat(json(call("GET", "/replications/numeric-summary", null)).has("totalCount")).isTrue();
   }

   @Test
   @Order(2)
   void syncMakesAnInstanceAndReconfigurePauseResumeTakeEffect() throws Exception {
      finished(call("POST", "/replications/" + replication + "/sync", null));
      JsonNode instances = json(call("GET", "/replications/" + replication + "/instances", null));
      assertThat(instances.get("total").asInt()).isEqualTo(1);
      assertThat(instances.at("/items/0/transferBytes").asLong()).isPositive();
      JsonNode reconfigured = finished(call("PATCH", "/replications/" + replication,
            "{\"rpo\": 120, \"quiesced\": true, \"retentionPolicy\": {\"rules\": [{\"numberOfInstances\": 4, \"distance\": 60}]}}"));
      assertThat(reconfigured.at("/result/settings/rpo").asInt()).isEqualTo(120);
      finished(call("POST", "/replications/" + replication + "/pause", null));
      assertThat(json(call("GET", "/replications/" + replication, null)).get("isPaused").asBoolean()).isTrue();
      finished(call("POST", "/replications/" + replication + "/resume", null));
      finished(call("POST", "/replications/" + replication + "/sync", null));
      instances = json(call("GET", "/replications/" + replication + "/instances", null));
      assertThat(instances.get("total").asInt()).isEqualTo(2);
      assertThat(instances.findValuesAsText("quiescedType")).contains("fileSystemQuiesced");
   }

   @Test
   @Order(3)
   void anInstanceIsPinnedExportedAndPruned() throws Exception {
      String instance = json(call("GET", "/replications/" + replication + "/instances", null)).at("/items/0/key").asText();
      assertThat(json(call("POST", "/replications/" + replication + "/instances/" + instance + "/pin", null))
            .get("isPinned").asBoolean()).isTrue();
      JsonNode export = finished(call("POST", "/replications/" + replication + "/export-instance",
            "{\"instanceId\": \"" + instance + "\", \"datastoreId\": \"datastore-20\", \"datastoreFolder\": \"exported\"}"));
      assertThat(export.at("/result/configFilesInfo").findValuesAsText("path")).allMatch(p -> p.startsWith("exported/"));
      call("POST", "/replications/" + replication + "/instances/" + instance + "/unpin", null);
      finished(call("POST", "/replications/" + replication + "/instances/" + instance + "/prune", null));
      assertThat(json(call("GET", "/replications/" + replication + "/instances", null)).findValuesAsText("key"))
            .doesNotContain(instance);
   }

   @Test
   @Order(4)
   void testFailoverMakesATestVmAndCleanupRemovesIt() throws Exception {
      JsonNode test = finished(call("POST", "/replications/" + replication + "/failover-test", "{\"powerOn\": true, \"sync\": false}"));
      String testVm = test.at("/result/vmId").asText();
      assertThat(test.at("/result/recoveryState").asText()).isEqualTo("TEST");
      assertThat(vms()).contains(testVm);
      finished(call("DELETE", "/replications/" + replication + "/failover-test", null));
      assertThat(vms()).doesNotContain(testVm);
   }

   @Test
   @Order(5)
   void failoverAndPlannedMigrationLeaveTheRecoveredVms() throws Exception {
      JsonNode failover = finished(call("POST", "/replications/" + replication + "/failover", "{\"powerOn\": true}"));
      assertThat(failover.at("/result/recoveryState").asText()).isEqualTo("COMPLETE");
      assertThat(vms()).contains(failover.at("/result/vmId").asText());
      String migrated = start("vm-100");
      finished(call("POST", "/replications/" + migrated + "/sync", null));
      JsonNode migration = finished(call("POST", "/replications/" + migrated + "/migrate", "{\"powerOn\": false}"));
      assertThat(vms()).contains(migration.at("/result/vmId").asText());
   }

   @Test
   @Order(6)
   void anUnknownReplicationIsNotFound() throws Exception {
      HttpResponse<String> sync = call("POST", "/replications/H4-" + UUID.randomUUID() + "/sync", null);
      assertThat(sync.statusCode()).isEqualTo(404);
      assertThat(JSON.readTree(sync.body()).get("code").asText()).isEqualTo("ReplicationNotFound");
   }

   // --- helpers

   /**
    * Pairs as pairing leaves both sides: the manager knows the replicator by its API address and certificate,
    * the replicator the manager by its client certificate and local SSO user; the replicator gets the lookup
    * service and its placement for the manager's recoveries.
    */
   void pair(SecretKeeper secretKeeper, ManagerRepo managerRepo) throws Exception {
      HashUtil hash = new HashUtil();
      X509Certificate own = certificate(SETTINGS.getProperty("keystore.type"), SETTINGS.getProperty("keystore.location"),
            SETTINGS.getProperty("keystore.password"), SETTINGS.getProperty("keystore.alias"));
      X509Certificate managerCert = certificate(MANAGER_SETTINGS.getProperty("keystore.type"),
            MANAGER_SETTINGS.getProperty("keystore.location"), MANAGER_SETTINGS.getProperty("keystore.password"),
            MANAGER_SETTINGS.getProperty("keystore.alias"));
      try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/h4manager", "postgres", "");
            PreparedStatement insert = db.prepareStatement("INSERT INTO replicator (id, api_url, api_version, cert_thumbprint, "
                  + "instance_id, is_in_maintenance_mode, owner, site, description) VALUES (?, ?, ?, ?, ?, false, ?, ?, ?)")) {
         insert.setInt(1, 1);
         insert.setString(2, "https://127.0.0.1:8043");
         insert.setString(3, "4.7");
         insert.setString(4, hash.sha256(own.getEncoded()));
         insert.setObject(5, UUID.fromString(SETTINGS.getProperty("instance.uuid")));
         insert.setString(6, "site1");
         insert.setString(7, "site1");
         insert.setString(8, "replicator");
         insert.executeUpdate();
      }
      JsonNode user = INVENTORY.at("/sso/users/0");
      managerRepo.add(new ManagerPeer(managerId(), "manager", hash.sha256(managerCert.getEncoded()), "site1",
            "https://127.0.0.1:8044", user.get("name").asText(), secretKeeper.encrypt(user.get("password").asText()), null, true));
      String auth = mvc.perform(post("/sessions").with(ReplicatorServiceTest.HTTPS).contentType(MediaType.APPLICATION_JSON)
            .content(ReplicatorServiceTest.login(ROOT_PASSWORD))).andReturn().getResponse().getHeader("X-VCAV-Auth");
      mvc.perform(post("/config/lookup-service").with(ReplicatorServiceTest.HTTPS).header("X-VCAV-Auth", auth)
            .contentType(MediaType.APPLICATION_JSON).content("{\"url\": \"https://127.0.0.1:7444/lookupservice/sdk\", "
                  + "\"thumbprint\": \"" + INVENTORY.at("/lookupService/thumbprint").asText() + "\"}"))
            .andExpect(status().isOk());
      mvc.perform(post("/managers/" + managerId() + "/placement").with(ReplicatorServiceTest.HTTPS)
            .requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[] {managerCert})
            .contentType(MediaType.APPLICATION_JSON).content("{\"vcId\": \"" + vcId() + "\", \"datastoreId\": \"datastore-20\", "
                  + "\"datastoreFolder\": \"recovered\", \"resourcePool\": \"resgroup-8\", \"host\": \"host-10\", "
                  + "\"vmFolder\": \"group-v3\", \"networkId\": \"network-30\"}"))
            .andExpect(status().is2xxSuccessful());
   }

   /** Starts a replication of the VM on this replicator; the manager learns the replicator's data address first. */
   static String start(String vmId) throws Exception {
      String body = "{\"vcId\": \"" + vcId() + "\", \"vmId\": \"" + vmId + "\", \"rpo\": 60, \"quiesced\": false, "
            + "\"sourceLocation\": {\"site\": \"site1\", \"replicatorId\": \"" + SETTINGS.getProperty("instance.uuid") + "\"}, "
            + "\"destinationLocation\": {\"site\": \"site1\", \"replicatorId\": \"" + SETTINGS.getProperty("instance.uuid") + "\"}, "
            + "\"replicationPlacement\": {\"vcId\": \"" + vcId() + "\", \"datastoreId\": \"datastore-21\", \"datastoreFolder\": \"replicas\"}, "
            + "\"retentionPolicy\": {\"rules\": [{\"numberOfInstances\": 3, \"distance\": 60}]}, \"targetDiskType\": \"THIN\"}";
      for (int attempt = 0; ; attempt++) {
         JsonNode task = awaited(call("POST", "/replications", body));
         if ("SUCCEEDED".equals(task.get("state").asText()) || attempt == 12) {
            assertThat(task.get("state").asText()).as(task.toString()).isEqualTo("SUCCEEDED");
            replications.add(task.at("/result/id").asText());
            return task.at("/result/id").asText();
         }
         Thread.sleep(5000);
      }
   }

   /** The VMs of the virtualization manager, as the manager's inventory calls on the replicator list them. */
   List<String> vms() throws Exception {
      X509Certificate managerCert = certificate(MANAGER_SETTINGS.getProperty("keystore.type"),
            MANAGER_SETTINGS.getProperty("keystore.location"), MANAGER_SETTINGS.getProperty("keystore.password"),
            MANAGER_SETTINGS.getProperty("keystore.alias"));
      String body = mvc.perform(get("/inventory/" + vcId() + "/vms").with(ReplicatorServiceTest.HTTPS)
                  .requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[] {managerCert}))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
      return JSON.readTree(body).findValuesAsText("id");
   }

   static X509Certificate certificate(String type, String location, String password, String alias) throws Exception {
      KeyStore ks = KeyStore.getInstance(type);
      try (InputStream in = Files.newInputStream(Path.of(location))) {
         ks.load(in, password.toCharArray());
      }
      return (X509Certificate) ks.getCertificate(alias);
   }

   static UUID managerId() {
      return UUID.fromString(MANAGER_SETTINGS.getProperty("instance.uuid"));
   }

   static String vcId() {
      return INVENTORY.at("/vc/uuid").asText();
   }

   static HttpResponse<String> call(String method, String path, String body) throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("https://127.0.0.1:8044" + path))
            .header("Accept", "application/vnd.vmware.h4-v4.7+json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (session != null) {
         req.header("X-VCAV-Auth", session);
      }
      return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   static JsonNode json(HttpResponse<String> response) throws Exception {
      assertThat(response.statusCode()).as(response.body()).isLessThan(300);
      return JSON.readTree(response.body());
   }

   /** Waits until the manager's task ends. */
   static JsonNode awaited(HttpResponse<String> started) throws Exception {
      String id = json(started).get("id").asText();
      for (int i = 0; i < 600; i++) {
         JsonNode now = json(call("GET", "/tasks/" + id, null));
         if (!"RUNNING".equals(now.get("state").asText()) && !"QUEUED".equals(now.get("state").asText())) {
            return now;
         }
         Thread.sleep(200);
      }
      throw new AssertionError("task did not end: " + id);
   }

   /** Waits until the manager's task ends and checks that it succeeded. */
   static JsonNode finished(HttpResponse<String> started) throws Exception {
      JsonNode task = awaited(started);
      assertThat(task.get("state").asText()).as(task.toString()).isEqualTo("SUCCEEDED");
      return task;
   }
}
