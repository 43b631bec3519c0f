/*
 * Starts the full replicator application against settings and a database schema prepared for this
 * run, then exercises its REST API through MockMvc, either as the root user or as the paired
 * manager. The static initializer runs before Spring builds the context. It loads the shipped
 * settings, points the folders and keystore at a temporary home, writes the file, sets the system
 * properties that lead Spring to that file, and creates the schema. Each test logs in first, and
 * `call` attaches the resulting session token. `manager` and `asManager` authenticate instead by
 * client certificate, after `pairedManager` inserts or updates the manager row. Operations that
 * start tasks are polled to the end by `finished`.
 */
package com.vmware.h4.replicator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.util.HashUtil;
import com.vmware.vlsi.sim.Sim;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The replicator as its start command runs it: the shipped settings file (with this run's folders and
 * a fresh keystore), InitDatabaseSchema on database h4replicator, then Application with the
 * virtualization manager stand-in's inventory. Needs the setup command (stubs/appliance/setup.sh) for
 * the appliance tool stand-ins and the root password.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class ReplicatorServiceTest {
   /**
    * Taken from H4_ROOT_PASSWORD when it is set, otherwise the fixed default. It must match the
    * password the setup command gave root, or every login fails.
    */
   static final String ROOT_PASSWORD = System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1");
   /**
    * Holds the shipped settings plus this run's overrides, filled once by the static block. Tests
    * read instance.uuid and the keystore entries from it.
    */
   static final Properties SETTINGS = new Properties();
   /** The service answers HTTPS only (plain HTTP is redirected). */
   static final RequestPostProcessor HTTPS = request -> {
      // Scheme, secure flag and port together make each MockMvc request look as if it arrived on
      // HTTPS port 8043.
      request.setScheme("https");
      request.setSecure(true);
      request.setServerPort(8043);
      return request;
   };
   /**
    * A fixed id, so that every pairedManager call touches the same manager row and
    * removeTestManager can delete exactly that row.
    */
   static final UUID MANAGER_ID = UUID.fromString("0b8e1d2a-5c3f-4e1a-9d2b-7a6c5e4d3f21");
   /** The inventory data file of the virtualization manager stand-in. */
   static final JsonNode INVENTORY;

   static {
      // The order is required: the settings file and the schema must exist before Spring starts
      // the context, which reads the config folder named by the system properties that schema
      // sets. Any failure becomes an ExceptionInInitializerError, so the class fails to load
      // instead of running against half-prepared settings.
      try {
         Path home = Files.createTempDirectory("h4replicator");
         Path config = settings(SETTINGS, home);
         schema(SETTINGS, config);
         // The inventory file on the test classpath supplies the ids, names and thumbprints that
         // the tests compare with the API's answers.
         try (InputStream in = ReplicatorServiceTest.class.getResourceAsStream("/vc-inventory.json")) {
            INVENTORY = new ObjectMapper().readTree(in);
         }
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   @Autowired
   MockMvc mvc;

   @Autowired
   ObjectMapper mapper;

   @Autowired
   ManagerRepo managerRepo;

   @Autowired
   SecretKeeper secretKeeper;

   /**
    * Session token from the most recent login, replaced before every test.
    */
   String auth;

   /** The test's manager leaves the database with its placement. */
   @AfterAll
   static void removeTestManager(@Autowired JdbcTemplate jdbc) {
      // Placement rows that name the manager are deleted before the manager row itself. The
      // JdbcTemplate comes in as a Spring-injected parameter because this static method has no
      // instance fields to use.
      jdbc.update("DELETE FROM placement WHERE manager_instance_id = ?", MANAGER_ID.toString());
      jdbc.update("DELETE FROM manager WHERE instance_id = ?", MANAGER_ID.toString());
   }

   @BeforeEach
   void login() throws Exception {
      // Logs in as root with local OS credentials. A non-200 answer fails the test before its body
      // runs, and the token is read from the X-VCAV-Auth response header.
      auth = mvc.perform(post("/sessions").with(HTTPS).contentType(MediaType.APPLICATION_JSON)
                  .content(login(ROOT_PASSWORD)))
            .andExpect(status().isOk())
            .andReturn().getResponse().getHeader("X-VCAV-Auth");
   }

   @Test
   void loginGivesATokenAndRefusesAWrongPassword() throws Exception {
      assertThat(auth).isNotBlank();
      mvc.perform(post("/sessions").with(HTTPS).contentType(MediaType.APPLICATION_JSON).content(login("wrong")))
            .andExpect(status().isUnauthorized());
      // A protected endpoint called without the token header must answer 401.
      mvc.perform(get("/tasks").with(HTTPS)).andExpect(status().isUnauthorized());
   }

   @Test
   void aboutNamesTheReplicator() throws Exception {
      JsonNode about = json(call(get("/diagnostics/about")));
      // The reported instanceId must equal the instance.uuid written into this run's settings
      // file.
      assertThat(about.get("instanceId").asText()).isEqualTo(SETTINGS.getProperty("instance.uuid"));
   }

   @Test
   void lookupServiceAndEndpointsAreConfigured() throws Exception {
      JsonNode ls = configureLookupService();
      // Compared with endsWith, so the service may report the inventory thumbprint with leading
      // text in front of it.
      assertThat(ls.get("lsThumbprint").asText()).endsWith(INVENTORY.at("/lookupService/thumbprint").asText());
      assertThat(json(call(get("/config"))).get("lsUrl").asText()).isEqualTo(ls.get("lsUrl").asText());
      // Public address and port differ from the management ones, so the configured block can be
      // told apart from the management values.
      JsonNode endpoints = json(call(post("/config/endpoints").contentType(MediaType.APPLICATION_JSON).content(
            "{\"mgmtAddress\": \"127.0.0.1\", \"mgmtPort\": 8043, \"mgmtPublicAddress\": \"127.0.0.2\", "
                  + "\"mgmtPublicPort\": 443, \"nfcAddress\": \"127.0.0.1\", \"lwdAddress\": \"127.0.0.1\"}")));
      assertThat(endpoints.at("/configured/mgmtPublicAddress").asText()).isEqualTo("127.0.0.2");
      assertThat(json(call(get("/config/endpoints"))).at("/effective/mgmtPublicPort").asInt()).isEqualTo(443);
   }

   @Test
   void managerSeesTheInventoryOfTheVirtualizationManager() throws Exception {
      configureLookupService();
      String vcId = INVENTORY.at("/vc/uuid").asText();
      // Inventory is browsed as the paired manager. The same URL sent with only the root session
      // token, at the end of the test, must be refused with a 4xx.
      JsonNode vms = json(asManager(get("/inventory/" + vcId + "/vms")));
      assertThat(vms.findValuesAsText("name")).contains("db-01", "app-01");
      JsonNode profiles = json(asManager(get("/inventory/" + vcId + "/storage-profiles")));
      List<String> storagePolicies = new ArrayList<>();
      // The expected names are the inventory profiles whose category is REQUIREMENT. The API must
      // return exactly these names, in any order.
      INVENTORY.at("/pbm/profiles").forEach(p -> {
         if ("REQUIREMENT".equals(p.get("category").asText())) {
            storagePolicies.add(p.get("name").asText());
         }
      });
      assertThat(profiles.findValuesAsText("name")).containsExactlyInAnyOrderElementsOf(storagePolicies);
      mvc.perform(auth(get("/inventory/" + vcId + "/vms"))).andExpect(status().is4xxClientError());

      // the browses leave no container view of theirs on the virtualization manager
      int views = Sim.vc().ofType("ContainerView").size();
      assertThat(json(asManager(get("/inventory/" + vcId + "/datastores"))).findValuesAsText("moRef")).contains("datastore-20");
      assertThat(json(asManager(post("/inventory/" + vcId + "/query-datacenter").contentType(MediaType.APPLICATION_JSON)
            .content("{\"datastoreIds\": [\"datastore-20\"]}")))).isNotEmpty();
      assertThat(json(asManager(get("/inventory/" + vcId + "/vm-folder/group-v3"))).toString()).contains("group-v3");
      assertThat(Sim.vc().ofType("ContainerView")).hasSize(views);
   }

   @Test
   void managerTrustsAHostForNfcAndSetsItsPlacement() throws Exception {
      configureLookupService();
      String vcId = INVENTORY.at("/vc/uuid").asText();
      // Trust is requested as the manager, then checked through the root session's host list.
      mvc.perform(manager(post("/hosts/trust")).contentType(MediaType.APPLICATION_JSON)
            .content("{\"vcId\": \"" + vcId + "\", \"hostId\": \"host-10\"}")).andExpect(status().isOk());
      assertThat(json(call(get("/hosts"))).findValuesAsText("hostId")).contains("host-10");

      // Every id in the placement refers to an object in the inventory file.
      String placement = "{\"vcId\": \"" + vcId + "\", \"datastoreId\": \"datastore-20\", \"datastoreFolder\": \"replicas\", "
            + "\"resourcePool\": \"resgroup-8\", \"host\": \"host-10\", \"vmFolder\": \"group-v3\", \"networkId\": \"network-30\"}";
      // The response body is ignored, but asManager still fails the test on a non-2xx status.
      asManager(post("/managers/" + MANAGER_ID + "/placement").contentType(MediaType.APPLICATION_JSON).content(placement));
      assertThat(json(asManager(get("/managers/" + MANAGER_ID + "/placement"))).get("datastoreFolder").asText())
            .isEqualTo("replicas");
   }

   @Test
   void recoverySettingsOfADestinationReplicationNameTheRecoveryHost() throws Exception {
      configureLookupService();
      String vcId = INVENTORY.at("/vc/uuid").asText();
      // A random gid keeps this replication apart from those of earlier runs.
      String id = UUID.randomUUID().toString();
      // The VM description fetched from the inventory endpoint is embedded verbatim as the vm
      // field. finished waits until the creation task has succeeded.
      finished(json(asManager(post("/replications/destination").contentType(MediaType.APPLICATION_JSON).content(
            "{\"gid\": \"" + id + "\", \"vm\": " + asManager(get("/inventory/" + vcId + "/vms/vm-102")) + ", \"rpo\": 60, "
                  + "\"sourceLwdSettings\": {\"replicatorId\": \"" + SETTINGS.getProperty("instance.uuid") + "\", "
                  + "\"address\": \"127.0.0.1\", \"securePort\": 44045, \"plainPort\": 44046}, \"replicationPlacement\": "
                  + "{\"vcId\": \"" + vcId + "\", \"datastoreId\": \"datastore-20\", \"datastoreFolder\": \"recovery\", \"disks\": []}, "
                  + "\"dataConnectionType\": \"PLAIN\", \"retentionPolicy\": {\"rules\": [{\"numberOfInstances\": 1, \"distance\": 60}]}, "
                  + "\"targetDiskType\": \"THIN\", \"autopinInstances\": false, \"paused\": false}"))));
      // try/finally deletes the replication, including its disks (REMOVE_ALL), even when the
      // recovery-settings checks fail.
      try {
         JsonNode settings = finished(json(asManager(put("/replications/" + id + "/recovery-settings")
               .contentType(MediaType.APPLICATION_JSON)
               .content("{\"failoverPlacement\": {\"vmFolder\": \"group-v3\", \"resourcePool\": \"resgroup-8\", \"host\": \"host-10\"}}"))));
         // The expected host name is the name of the inventory object whose id is host-10. The
         // service must resolve the host id to that same name.
         String host = null;
         for (JsonNode o : INVENTORY.at("/vc/objects")) {
            if ("host-10".equals(o.path("id").asText())) {
               host = o.get("name").asText();
            }
         }
         assertThat(settings.at("/result/failoverPlacement/hostName").asText()).isEqualTo(host);
      } finally {
         finished(json(asManager(delete("/replications/" + id + "?diskCleanup=REMOVE_ALL&cleanupLwdProxyConfig=false"))));
      }
   }

   @Test
   void backupIsListedDownloadedAndRestored() throws Exception {
      // The password protects the backup archive. The task result carries the backup's id.
      JsonNode task = finished(json(call(post("/backups").contentType(MediaType.APPLICATION_JSON)
            .content("{\"password\": \"Backup-passw0rd!\"}"))));
      String id = task.at("/result/id").asText();
      assertThat(json(call(get("/backups"))).findValuesAsText("id")).contains(id);
      byte[] archive = mvc.perform(auth(get("/backups/" + id))).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsByteArray();
      assertThat(archive).isNotEmpty();
      // the database goes back to the backup: a task started after it is gone afterwards
      String later = finished(json(call(post("/diagnostics/health")))).get("id").asText();
      // The restore password travels in the Secret header, and the body is the raw archive.
      call(post("/backups/restore").header("Secret", "Backup-passw0rd!")
            .contentType(MediaType.APPLICATION_OCTET_STREAM).content(archive));
      // Polls at most 200 times, 100 ms apart (about 20 s), until looking up the task returns 404.
      // The assertion below fails if that never happens.
      for (int i = 0; i < 200 && mvc.perform(auth(get("/tasks/" + later))).andReturn().getResponse().getStatus() != 404; i++) {
         Thread.sleep(100);
      }
      mvc.perform(auth(get("/tasks/" + later))).andExpect(status().isNotFound());
   }

   @Test
   void supportBundleIsGeneratedListedAndDownloaded() throws Exception {
      JsonNode task = finished(json(call(post("/diagnostics/bundles"))));
      String id = task.at("/result/id").asText();
      // The task list holds the generation task's own id, while the bundle list holds the bundle
      // id from the task result.
      assertThat(json(call(get("/tasks"))).findValuesAsText("id")).contains(task.get("id").asText());
      assertThat(json(call(get("/diagnostics/bundles"))).findValuesAsText("id")).contains(id);
      byte[] bundle = mvc.perform(auth(get("/diagnostics/bundles/" + id))).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsByteArray();
      assertThat(bundle).isNotEmpty();
      // Deleting a bundle is also a task. Only after it succeeds must the id be gone from the
      // list.
      finished(json(call(delete("/diagnostics/bundles/" + id))));
      assertThat(json(call(get("/diagnostics/bundles"))).findValuesAsText("id")).doesNotContain(id);
   }

   @Test
   void applianceSettingsGoThroughTheApplianceTools() throws Exception {
      assertThat(json(call(get("/config/certificate"))).at("/certificate/subject").asText()).contains("127.0.0.1");
      assertThat(json(call(get("/config/network/nics")))).isNotEmpty();
      assertThat(json(call(get("/config/network/hostname"))).get("hostname").asText()).isNotBlank();
      assertThat(json(call(get("/os/ntp"))).has("ntpServers")).isTrue();
   }

   @Test
   void healthIsCollectedByATaskAndTheReplicatorLinkChecked() throws Exception {
      JsonNode health = finished(json(call(post("/diagnostics/health"))));
      assertThat(health.at("/result/instanceId").asText()).isEqualTo(SETTINGS.getProperty("instance.uuid"));
      // A null dbError means the health task reached the database without error.
      assertThat(health.at("/result/dbError").isNull()).isTrue();
      JsonNode link = json(call(get("/diagnostics/rtr-health")));
      assertThat(link.get("dataAddress").asText()).startsWith("lwd://");
   }

   // --- helpers

   /** Sets the lookup service of the virtualization manager stand-in. */
   JsonNode configureLookupService() throws Exception {
      return json(call(post("/config/lookup-service").contentType(MediaType.APPLICATION_JSON).content(
            "{\"url\": \"https://127.0.0.1:7444/lookupservice/sdk\", \"thumbprint\": \""
                  + INVENTORY.at("/lookupService/thumbprint").asText() + "\"}")));
   }

   /**
    * The paired manager, stored as pairing stores it: its client certificate (here the service's own) names
    * it, and its local user is the virtualization manager's SSO user.
    */
   X509Certificate pairedManager() throws Exception {
      // Opens the keystore that settings generated, using the type, location and password from
      // SETTINGS.
      KeyStore ks = KeyStore.getInstance(SETTINGS.getProperty("keystore.type"));
      try (InputStream in = Files.newInputStream(Path.of(SETTINGS.getProperty("keystore.location")))) {
         ks.load(in, SETTINGS.getProperty("keystore.password").toCharArray());
      }
      X509Certificate cert = (X509Certificate) ks.getCertificate(SETTINGS.getProperty("keystore.alias"));
      JsonNode user = INVENTORY.at("/sso/users/0");
      // The stored thumbprint is the SHA-256 of the certificate's DER bytes. It is the same
      // certificate that manager requests later present.
      String thumbprint = new HashUtil().sha256(cert.getEncoded());
      // The SSO user's password is stored encrypted through the service's own SecretKeeper.
      String password = secretKeeper.encrypt(user.get("password").asText());
      // Inserts the row the first time and updates its details afterwards, so this method can run
      // before every manager request without creating duplicates.
      if (managerRepo.findById(MANAGER_ID).isEmpty()) {
         managerRepo.add(new ManagerPeer(MANAGER_ID, "manager", thumbprint, "root", "https://127.0.0.1:8441",
               user.get("name").asText(), password, null, true));
      } else {
         managerRepo.updateManagerDetails(MANAGER_ID, new ManagerDetails("https://127.0.0.1:8441", thumbprint, null,
               user.get("name").asText(), password));
      }
      return cert;
   }

   /** A request of the paired manager, authenticated by its client certificate. */
   MockHttpServletRequestBuilder manager(MockHttpServletRequestBuilder request) throws Exception {
      // Client certificates go into the standard servlet attribute that a TLS connector fills.
      // pairedManager runs on every call and rewrites the manager row each time.
      return request.with(HTTPS).requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[] {pairedManager()});
   }

   String asManager(MockHttpServletRequestBuilder request) throws Exception {
      return mvc.perform(manager(request)).andExpect(status().is2xxSuccessful())
            .andReturn().getResponse().getContentAsString();
   }

   MockHttpServletRequestBuilder auth(MockHttpServletRequestBuilder request) {
      return request.with(HTTPS).header("X-VCAV-Auth", auth);
   }

   /**
    * Sends a request with the root session token, requires a 2xx status and returns the body text.
    */
   String call(MockHttpServletRequestBuilder request) throws Exception {
      return mvc.perform(auth(request)).andExpect(status().is2xxSuccessful())
            .andReturn().getResponse().getContentAsString();
   }

   JsonNode json(String body) throws Exception {
      return mapper.readTree(body);
   }

   /** Waits until the task ends and checks that it succeeded. */
   JsonNode finished(JsonNode task) throws Exception {
      // Polls at most 600 times, 100 ms apart (about one minute). RUNNING and QUEUED mean the task
      // is still active; any other state ends the wait and must be SUCCEEDED. The final task JSON,
      // including its result, is returned and also shown in the assertion message.
      for (int i = 0; i < 600; i++) {
         JsonNode now = json(call(get("/tasks/" + task.get("id").asText())));
         String state = now.get("state").asText();
         if (!"RUNNING".equals(state) && !"QUEUED".equals(state)) {
            assertThat(state).as(now.toString()).isEqualTo("SUCCEEDED");
            return now;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("task did not end: " + task);
   }

   static String login(String password) {
      // The password is inserted without JSON escaping, so it must contain no quotes or
      // backslashes.
      return "{\"type\": \"localOsCredentials\", \"username\": \"root\", \"password\": \"" + password + "\"}";
   }

   /**
    * The shipped settings with the folders, keystore and replication server certificate of a run in home; the
    * settings file goes to the returned config folder.
    */
   static Path settings(Properties settings, Path home) throws Exception {
      // The relative path resolves against the working directory, so the test has to run from the
      // module folder.
      try (InputStream in = new FileInputStream("config/application.properties")) {
         settings.load(in);
      }
      Path config = Files.createDirectories(home.resolve("config"));
      // Each name gets a .folder key pointing at a newly created folder under home. For example,
      // backup.folder becomes home/backup.
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle"}) {
         settings.setProperty(folder + ".folder", Files.createDirectories(home.resolve(folder)).toString());
      }
      settings.setProperty("keystore.location", config.resolve("replicator.p12").toString());
      settings.setProperty("hbr.cert.location", config.resolve("hbrsrv.pem").toString());
      settings.setProperty("logging.file.name", home.resolve("logs/replicator.log").toString());
      String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
      run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-storetype", settings.getProperty("keystore.type"), "-alias", settings.getProperty("keystore.alias"),
            "-keystore", settings.getProperty("keystore.location"),
            "-storepass", settings.getProperty("keystore.password"),
            "-keypass", settings.getProperty("keystore.keypassword"),
            "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost");
      // Exports the same certificate as PEM (-rfc) to hbr.cert.location.
      run(keytool, "-exportcert", "-rfc", "-alias", settings.getProperty("keystore.alias"),
            "-keystore", settings.getProperty("keystore.location"),
            "-storepass", settings.getProperty("keystore.password"),
            "-file", settings.getProperty("hbr.cert.location"));
      return config;
   }

   /** Stores the settings in the config folder, which the service then reads, and creates their schema. */
   static void schema(Properties settings, Path config) throws Exception {
      // Written before the system properties are set and before InitDatabaseSchema, which receives
      // this file's path.
      try (OutputStream out = new FileOutputStream(config.resolve("application.properties").toFile())) {
         settings.store(out, null);
      }
      System.setProperty("h4.config.folder", config.toString());
      // The trailing slash makes Spring treat the location as a folder and read
      // application.properties from it.
      System.setProperty("spring.config.additional-location", "file:" + config + "/");
      InitDatabaseSchema.main(new String[] {config.resolve("application.properties").toString()});
   }

   static void run(String... command) throws Exception {
      // inheritIO sends keytool's output to the test log. A non-zero exit code throws with the
      // full command line.
      Process p = new ProcessBuilder(command).inheritIO().start();
      if (p.waitFor() != 0) {
         throw new IllegalStateException("Failed: " + String.join(" ", command));
      }
   }
}
