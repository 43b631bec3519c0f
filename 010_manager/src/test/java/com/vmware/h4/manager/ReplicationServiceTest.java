/*
 * Drives an end-to-end run of replication features through the manager's REST API. The manager is
 * started by SpringBootTest on a fixed port, and two replicator processes are launched from the
 * replicator's start script. The static initializer recreates the manager's database, writes its
 * config folder, builds the schema and prepares two HTTP clients; startReplicator then launches
 * both replicators before any test. The tests run in a fixed order and share static state such as
 * session, replicatorId, replication, recovered and moved, so each depends on what earlier ones
 * left behind. Asynchronous operations return a task that awaited or finished polls until it ends,
 * and stopReplicator deletes whatever the replications list still holds.
 */
package com.vmware.h4.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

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
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Replications end to end on one site through the manager's API: the manager (Application on https://127.0.0.1:8044,
 * database h4manager_repl) and the local replicator beside it as its start script runs it (https://127.0.0.1:8043,
 * database h4replicator_repl, the keystore the setup command made for it), paired through POST /replicators/local;
 * the replicator is source and destination of replications of the virtualization manager stand-in's VMs.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplicationServiceTest {
   static final String MANAGER = "https://127.0.0.1:8044";
   static final String REPLICATOR = "https://127.0.0.1:8043";
   /**
    * Read from -Dh4.root.password when set; used for root logins on both replicators and when
    * registering the second one.
    */
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Parsed from the /vc-inventory.json test resource; supplies the vc uuid, the VM objects with
    * their disk capacities, and the lookup service thumbprint.
    */
   static final JsonNode INVENTORY;
   /**
    * Carries every session-authenticated call to the manager and the replicators' login and
    * lookup-service calls; it accepts any server certificate.
    */
   static HttpClient http;
   /** Calls of the manager as the replicator sees them: with the manager's client certificate. */
   static HttpClient asManager;
   static Path replicatorHome;
   /** The virtualization manager stand-in's state, which the replicator keeps in this file. */
   static Path vcState;
   static Process replicator;
   /**
    * The manager token set by pair in test 1; call sends it as X-VCAV-Auth, and it stays null
    * until then.
    */
   static String session;
   static String replicatorId;
   /**
    * The vm-101 replication created in test 1 and used up to test 14, which deletes it.
    */
   static String replication;
   /** The VM the failover recovered. */
   static String recovered;
   /** The replications the tests made, stopped at the end. */
   static final List<String> replications = new ArrayList<>();

   static {
      try {
         // Dropping and recreating the database means each run starts from an empty manager state.
         fresh("h4manager_repl");
         Path home = Files.createTempDirectory("h4manager-repl");
         Path config = Files.createDirectories(home.resolve("config"));
         Files.copy(Paths.get("config/application.properties"), config.resolve("application.properties"));
         // The overrides are appended after the copied file's content; the leading newline keeps
         // the first key off the copy's last line even when that line has no line break.
         StringBuilder own = new StringBuilder("\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4manager_repl\n")
               .append("dlf.path=").append(home).append('\n')
               .append("logging.file.name=").append(home.resolve("manager.log")).append('\n');
         // Creates each of the four folders under the temp home and writes its absolute path as
         // <name>.folder.
         for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
            own.append(folder).append(".folder=").append(Files.createDirectories(home.resolve(folder))).append('\n');
         }
         Files.writeString(config.resolve("application.properties"), own, StandardOpenOption.APPEND);
         // Both properties are set here so the application context reads this config when it
         // starts, which happens after class initialization.
         System.setProperty("h4.config.folder", config.toString());
         System.setProperty("spring.config.location", "file:" + config.resolve("application.properties"));
         // The schema is built from the same properties file before the application starts. The
         // ddl-auto system property is cleared afterwards, so any value it holds by then does not
         // reach the application context.
         InitDatabaseSchema.main(new String[] {config.resolve("application.properties").toString()});
         System.clearProperty("spring.jpa.hibernate.ddl-auto");
         try (InputStream in = ReplicationServiceTest.class.getResourceAsStream("/vc-inventory.json")) {
            INVENTORY = JSON.readTree(in);
         }
         // This trust manager performs no checks; both clients use it, so any server certificate
         // is accepted.
         TrustManager[] trustAll = {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
         }};
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, trustAll, null);
         http = HttpClient.newBuilder().sslContext(ssl).build();
         // The key pair comes from the manager's installed PKCS12 keystore; if the file is
         // missing, the class fails to initialize.
         KeyStore keystore = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(Path.of("/opt/vmware/h4/manager/keystore.p12"))) {
            keystore.load(in, "h4-manager-keystore".toCharArray());
         }
         KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keys.init(keystore, "h4-manager-keystore".toCharArray());
         SSLContext managerSsl = SSLContext.getInstance("TLS");
         managerSsl.init(keys.getKeyManagers(), trustAll, null);
         asManager = HttpClient.newBuilder().sslContext(managerSsl).build();
      } catch (Exception e) {
         // A static block cannot throw checked exceptions, so every setup failure surfaces as this
         // class's initialization error.
         throw new ExceptionInInitializerError(e);
      }
   }

   /** 012_replicator/run-replicator.sh in a working folder of its own, with the local replicator's keystore. */
   @BeforeAll
   static void startReplicator() throws Exception {
      // vcState is assigned here before startSecondReplicator runs, because the second
      // replicator's config embeds the same path.
      fresh("h4replicator_repl");
      replicatorHome = Files.createTempDirectory("h4replicator-repl");
      vcState = replicatorHome.resolve("vc-state.json");
      Path config = Files.createDirectories(replicatorHome.resolve("config"));
      Files.copy(Paths.get("../012_replicator/config/application.properties"), config.resolve("application.properties"));
      // The appended keys point the replicator at its own database, its installed keystore, and
      // the shared virtualization manager state file.
      Files.writeString(config.resolve("application.properties"),
            "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4replicator_repl\n"
                  + "keystore.location=/opt/vmware/h4/replicator/config/replicator.p12\nvc.state.file=" + vcState + "\n",
            StandardOpenOption.APPEND);
      // Script output and errors go to replicator.out in the working folder, the file
      // lookupServiceSet names when the process dies or never listens.
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", replicatorHome.toString())
            .redirectErrorStream(true).redirectOutput(replicatorHome.resolve("replicator.out").toFile());
      // JAVA_TOOL_OPTIONS is read by any JVM the script launches, capping its heap.
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx700m");
      replicator = run.start();
      // The second replicator starts now, so it has had the run of tests 1–11 to boot before test
      // 12 waits for its login.
      startSecondReplicator();
   }

   /** The replications stop and the replicator ends. */
   @AfterAll
   static void stopReplicator() throws Exception {
      try {
         // Each remaining replication is deleted with its disks; the finally block stops the
         // replicator even if a delete call or task fails.
         for (String id : replications) {
            finished(call("DELETE", "/replications/" + id + "?diskCleanup=REMOVE_ALL", null));
         }
      } finally {
         // destroy asks the process to end; after 60 s without exit it is killed and awaited. The
         // second replicator is stopped only by its shutdown hook.
         replicator.destroy();
         if (!replicator.waitFor(60, TimeUnit.SECONDS)) {
            replicator.destroyForcibly().waitFor();
         }
      }
   }

   @Test
   @Order(1)
   void replicationIsCreatedListedAndSummed() throws Exception {
      // pair sets session and replicatorId, which every later test relies on.
      pair();
      replication = start("vm-101");
      JsonNode details = json(call("GET", "/replications/" + replication, null));
      assertThat(details.get("vmName").asText()).isEqualTo("db-01");
      assertThat(details.at("/destinationState/state").asText()).isEqualTo("idle");
      assertThat(json(call("GET", "/replications", null)).findValuesAsText("id")).contains(replication);
      // Only the presence of totalCount is checked, not its value.
      assertThat(json(call("GET", "/replications/numeric-summary", null)).has("totalCount")).isTrue();
   }

   @Test
   @Order(2)
   void syncMakesAnInstanceAndReconfigurePauseResumeTakeEffect() throws Exception {
      // The first sync must create exactly one instance that transferred data.
      finished(call("POST", "/replications/" + replication + "/sync", null));
      JsonNode instances = json(call("GET", "/replications/" + replication + "/instances", null));
      assertThat(instances.get("total").asInt()).isEqualTo(1);
      assertThat(instances.at("/items/0/transferBytes").asLong()).isPositive();
      // Raises rpo from the 60 set by start to 120, turns quiescing on, and keeps 4 instances 60
      // apart.
      JsonNode reconfigured = finished(call("PATCH", "/replications/" + replication,
            "{\"rpo\": 120, \"quiesced\": true, \"retentionPolicy\": {\"rules\": [{\"numberOfInstances\": 4, \"distance\": 60}]}}"));
      assertThat(reconfigured.at("/result/settings/rpo").asInt()).isEqualTo(120);
      // a 4.5 client's rpo filter lists the replication for its rpo only
      for (int rpo : new int[] {120, 60}) {
         HttpResponse<String> v45 = http.send(HttpRequest.newBuilder(URI.create(MANAGER + "/replications?rpo=" + rpo))
               .header("Accept", "application/vnd.vmware.h4-v4.5+json").header("X-VCAV-Auth", session).GET().build(),
               HttpResponse.BodyHandlers.ofString());
         // Comparing against rpo == 120 makes one assertion serve both queries: listed for 120,
         // absent for 60.
         assertThat(json(v45).findValuesAsText("id").contains(replication)).as(v45.body()).isEqualTo(rpo == 120);
      }
      finished(call("POST", "/replications/" + replication + "/pause", null));
      assertThat(json(call("GET", "/replications/" + replication, null)).get("isPaused").asBoolean()).isTrue();
      finished(call("POST", "/replications/" + replication + "/resume", null));
      finished(call("POST", "/replications/" + replication + "/sync", null));
      instances = json(call("GET", "/replications/" + replication + "/instances", null));
      // The sync after resume is the second instance; quiescedType shows the quiescing the PATCH
      // enabled.
      assertThat(instances.get("total").asInt()).isEqualTo(2);
      assertThat(instances.findValuesAsText("quiescedType")).contains("fileSystemQuiesced");
   }

   @Test
   @Order(3)
   void theDiskUsageViewsHoldTheReplicaDisksOnceTheManagerSampled() throws Exception {
      // Sums vm-101's capacityInKB values in bytes; for example, two disks of 1048576 KB give 2 ×
      // 1048576 × 1024 = 2147483648.
      long disks = 0;
      for (JsonNode vm : INVENTORY.at("/vc/objects")) {
         if ("vm-101".equals(vm.path("id").asText())) {
            for (JsonNode kb : vm.findValues("capacityInKB")) {
               disks += kb.asLong() * 1024;
            }
         }
      }
      String owner = json(call("GET", "/replications/" + replication, null)).get("owner").asText();
      // the manager samples every 300 s (its rrdb step), the first time 10 s after its start
      for (int i = 0; ; i++) {
         // Polls every 5 s, failing at the 91st try (i reaches 90, about 450 s of waiting), until
         // the view answers 200 with a positive sample.
         HttpResponse<String> usage = call("GET", "/replications/" + replication + "/disk-usage?interval=FIVE_MINUTES", null);
         if (usage.statusCode() == 200 && most(json(usage)) > 0) {
            // Both the replication's usage and its owner's maximum must be strictly above the full
            // disk capacity.
            assertThat(most(json(usage))).isGreaterThan(disks);
            assertThat(most(json(call("GET", "/owner/" + owner + "/max-disk-usage?interval=FIVE_MINUTES", null)))).isGreaterThan(disks);
            return;
         }
         assertThat(i).as(usage.body()).isLessThan(90);
         Thread.sleep(5000);
      }
   }

   @Test
   @Order(4)
   void anInstanceIsPinnedExportedAndPruned() throws Exception {
      // The first listed instance is pinned, exported, unpinned and pruned in turn.
      String instance = json(call("GET", "/replications/" + replication + "/instances", null)).at("/items/0/key").asText();
      assertThat(json(call("POST", "/replications/" + replication + "/instances/" + instance + "/pin", null))
            .get("isPinned").asBoolean()).isTrue();
      JsonNode export = finished(call("POST", "/replications/" + replication + "/export-instance",
            "{\"instanceId\": \"" + instance + "\", \"datastoreId\": \"datastore-20\", \"datastoreFolder\": \"exported\"}"));
      // Every exported config file path and the disks' description must lie under the requested
      // exported folder.
      assertThat(export.at("/result/configFilesInfo").findValuesAsText("path")).allMatch(p -> p.startsWith("exported/"));
      assertThat(export.at("/result/disksInfo").toString()).contains("exported/");
      // The unpin response is not checked; only the prune that follows must succeed.
      call("POST", "/replications/" + replication + "/instances/" + instance + "/unpin", null);
      finished(call("POST", "/replications/" + replication + "/instances/" + instance + "/prune", null));
      assertThat(json(call("GET", "/replications/" + replication + "/instances", null)).findValuesAsText("key"))
            .doesNotContain(instance);
   }

   @Test
   @Order(5)
   void theReplicaIsMovedAndAMoveNotRunningIsNotCancelled() throws Exception {
      StringBuilder disks = new StringBuilder();
      for (int key : new int[] {2000, 2001}) {
         // Builds two comma-separated disk entries for keys 2000 and 2001, each targeting
         // moved/disk-<key>.vmdk on datastore-20.
         disks.append(disks.length() > 0 ? ", " : "").append("{\"diskKey\": ").append(key)
               .append(", \"datastoreId\": \"datastore-20\", \"diskPath\": \"moved/disk-").append(key).append(".vmdk\", \"isSeed\": false}");
      }
      JsonNode move = finished(call("POST", "/replications/" + replication + "/move-replica",
            "{\"vcId\": \"" + vcId() + "\", \"datastoreId\": \"datastore-20\", \"datastoreFolder\": \"moved\", \"disks\": [" + disks + "]}"));
      assertThat(move.at("/result").findValuesAsText("diskKey")).contains("2000");
      // the old folder (datastore-21 is datastore2) is empty and removed
      assertThat(move.get("warnings")).as(move.toString()).isEmpty();
      // Reads the shared state file directly: its files map must no longer hold the old replica
      // folder's key.
      assertThat(JSON.readTree(vcState.toFile()).at("/state/files/map").fieldNames()).toIterable().doesNotContain("[datastore2] replicas");
      assertThat(json(call("GET", "/replications/" + replication, null)).at("/destinationState/isMovingReplica").asBoolean()).isFalse();
      // awaited, not finished, because this task is expected to fail with IllegalState when no
      // move is running.
      JsonNode cancel = awaited(call("POST", "/replications/" + replication + "/cancel-move-replica", null));
      assertThat(cancel.at("/error/code").asText()).isEqualTo("IllegalState");
      // The test ends with a successful sync on the moved replica.
      finished(call("POST", "/replications/" + replication + "/sync", null));
   }

   @Test
   @Order(6)
   void testFailoverMakesATestVmAndCleanupRemovesIt() throws Exception {
      JsonNode test = finished(call("POST", "/replications/" + replication + "/failover-test", "{\"powerOn\": true, \"sync\": false}"));
      String testVm = test.at("/result/vmId").asText();
      assertThat(test.at("/result/recoveryState").asText()).isEqualTo("TEST");
      // vms lists the inventory through the replicator, so the test VM must appear there and
      // disappear after cleanup.
      assertThat(vms()).contains(testVm);
      finished(call("DELETE", "/replications/" + replication + "/failover-test", null));
      assertThat(vms()).doesNotContain(testVm);
   }

   @Test
   @Order(7)
   void failoverAndPlannedMigrationLeaveTheRecoveredVms() throws Exception {
      JsonNode failover = finished(call("POST", "/replications/" + replication + "/failover", "{\"powerOn\": true}"));
      assertThat(failover.at("/result/recoveryState").asText()).isEqualTo("COMPLETE");
      // recovered is kept for tests 9, 10 and 12.
      recovered = failover.at("/result/vmId").asText();
      assertThat(vms()).contains(recovered);
      // vm-100 gets its own replication, which start adds to the cleanup list; it is synced once,
      // then migrated without power-on.
      String migrated = start("vm-100");
      finished(call("POST", "/replications/" + migrated + "/sync", null));
      JsonNode migration = finished(call("POST", "/replications/" + migrated + "/migrate", "{\"powerOn\": false}"));
      assertThat(vms()).contains(migration.at("/result/vmId").asText());
   }

   @Test
   @Order(8)
   void aRecoveryPlanIsValidatedTestedAndFailedOverWithItsReport() throws Exception {
      // vm-102 gets its own replication, synced once so the plan's test and failover have an
      // instance to recover.
      String planned = start("vm-102");
      finished(call("POST", "/replications/" + planned + "/sync", null));
      // the last NIC is mapped to no network (it is left disconnected)
      String placement = "{\"vmFolder\": \"group-v3\", \"resourcePool\": \"resgroup-8\", \"host\": \"host-10\", "
            + "\"networkMappings\": {\"defaultNetwork\": \"network-30\", \"mappings\": "
            + "[{\"key\": 4000, \"networkId\": \"network-30\"}, {\"key\": 4001, \"networkId\": null}]}}";
      JsonNode recoverySettings = finished(call("PUT", "/replications/" + planned + "/recovery-settings",
            "{\"failoverPlacement\": " + placement + ", \"testPlacement\": " + placement + "}"));
      // containsExactly requires both mappings, in this order, to survive the PUT, including the
      // one with a null network.
      assertThat(recoverySettings.at("/result/failoverPlacement/networkMappings/mappings").findValuesAsText("key"))
            .containsExactly("4000", "4001");
      String plan = json(call("POST", "/recovery-plans", "{\"displayName\": \"plan\", \"isMigration\": false}")).get("id").asText();
      // a step may be added before any replication is put in it
      String later = json(call("POST", "/recovery-plans", "{\"displayName\": \"later\", \"isMigration\": false}")).get("id").asText();
      assertThat(json(call("POST", "/recovery-plans/" + later + "/steps", "{\"name\": \"step\"}")).get("replications")).isEmpty();
      json(call("POST", "/recovery-plans/" + plan + "/steps", "{\"name\": \"step\", \"replications\": "
            + "[{\"replicationId\": \"" + planned + "\", \"resourceName\": \"app-01\", \"resourceType\": \"vm\"}]}"));
      // Validation for TEST_FAILOVER must report SUCCESS for every check before the test and
      // failover run.
      JsonNode validation = finished(call("POST", "/recovery-plans/" + plan + "/validate/TEST_FAILOVER", null));
      assertThat(validation.at("/result/validationResults").findValuesAsText("validationResult")).containsOnly("SUCCESS");
      assertThat(finished(call("POST", "/recovery-plans/" + plan + "/test", "{\"validate\": true}"))
            .at("/result/executionInfo/state").asText()).isEqualTo("COMPLETE");
      // The test recovery is cleaned up before the real failover of the same plan.
      finished(call("DELETE", "/recovery-plans/" + plan + "/test", null));
      finished(call("POST", "/recovery-plans/" + plan + "/failover", "{\"validate\": true}"));
      JsonNode executions = json(call("GET", "/recovery-plans/" + plan + "/executions", null));
      // Executions must include both the test and the failover, each SUCCEEDED; the report of the
      // first listed one must name the planned replication.
      assertThat(executions.findValuesAsText("operation")).contains("TEST", "FAILOVER");
      assertThat(executions.findValuesAsText("result")).containsOnly("SUCCEEDED");
      JsonNode report = json(call("GET", "/recovery-plans/" + plan + "/executions/" + executions.at("/items/0/id").asText()
            + "/report", null));
      assertThat(report.findValuesAsText("vmReplicationId")).contains(planned);
   }

   @Test
   @Order(9)
   void aDataMoverReplicationIsSyncedMigratedAndDestroyed() throws Exception {
      // The data mover replication covers the VM recovered in test 7, with the local replicator at
      // both ends and its placement in folder dm on datastore-21.
      JsonNode created = finished(call("POST", "/dm-replications", "{\"vcId\": \"" + vcId() + "\", \"vmId\": \"" + recovered + "\", "
            + "\"sourceLocation\": {\"site\": \"site1\", \"replicatorId\": \"" + replicatorId + "\"}, "
            + "\"destinationLocation\": {\"site\": \"site1\", \"replicatorId\": \"" + replicatorId + "\"}, "
            + "\"replicationPlacement\": {\"vcId\": \"" + vcId() + "\", \"datastoreId\": \"datastore-21\", \"datastoreFolder\": \"dm\"}, "
            + "\"initialSyncTime\": 0}"));
      String dm = created.at("/result/id").asText();
      JsonNode sync = finished(call("POST", "/dm-replications/" + dm + "/sync", "{\"disksOnly\": false}"));
      // the sync's snapshot of the VM is removed
      assertThat(sync.get("warnings")).as(sync.toString()).isEmpty();
      // The raw state file must contain no text that starts with the dm id followed by an
      // underscore.
      assertThat(Files.readString(vcState)).doesNotContain(dm + "_");
      finished(call("POST", "/dm-replications/" + dm + "/migrate", "{\"consolidate\": false, \"powerOn\": false}"));
      JsonNode migrated = json(call("GET", "/dm-replications/" + dm, null));
      assertThat(migrated.at("/state/recoveryInfo/recoveryState").asText()).isEqualTo("COMPLETE");
      assertThat(vms()).contains(migrated.at("/state/recoveryInfo/vmId").asText());
      finished(call("DELETE", "/dm-replications/" + dm, null));
      // After the delete task succeeds, the list must no longer include the data mover
      // replication.
      assertThat(json(call("GET", "/dm-replications", null)).findValuesAsText("id")).doesNotContain(dm);
   }

   @Test
   @Order(10)
   void hostsAreTrustedAndBannedAndTheRecoveredVmPoweredOffAndUnregistered() throws Exception {
      // Trust, ban and unban all target host-11; after each call the matching list is read to
      // confirm the change.
      String host = "{\"vcId\": \"" + vcId() + "\", \"hostId\": \"host-11\"}";
      assertThat(call("POST", "/replicators/" + replicatorId + "/hosts/trust", host).statusCode()).isLessThan(300);
      assertThat(json(call("GET", "/replicators/" + replicatorId + "/hosts", null)).findValuesAsText("hostId")).contains("host-11");
      assertThat(call("POST", "/replicators/" + replicatorId + "/hosts/ban", host).statusCode()).isLessThan(300);
      assertThat(json(call("GET", "/replicators/" + replicatorId + "/banned-hosts", null)).findValuesAsText("hostId")).contains("host-11");
      assertThat(call("POST", "/replicators/" + replicatorId + "/hosts/unban", host).statusCode()).isLessThan(300);
      assertThat(json(call("GET", "/replicators/" + replicatorId + "/banned-hosts", null)).findValuesAsText("hostId"))
            .doesNotContain("host-11");
      String vm = "{\"site\": \"site1\", \"vcId\": \"" + vcId() + "\", \"vmId\": \"" + recovered + "\"}";
      // The recovered VM is powered off before it is unregistered; unregistering must remove it
      // from the inventory list.
      finished(call("POST", "/inventory/vms/power-off", vm));
      // the replicator's task result, a powered-off VM's placement, is the manager's task result
      String app = "{\"site\": \"site1\", \"vcId\": \"" + vcId() + "\", \"vmId\": \"vm-102\"}";
      // vm-102 is a VM in the inventory, not the recovered one; only the vcId of the returned
      // placement is compared.
      assertThat(finished(call("POST", "/inventory/vms/consolidate", app)).at("/result/replicationPlacement/vcId").asText())
            .isEqualTo(vcId());
      finished(call("POST", "/inventory/vms/unregister", vm));
      assertThat(vms()).doesNotContain(recovered);
   }

   @Test
   @Order(11)
   void anUnknownReplicationIsNotFound() throws Exception {
      // A random id with the H4- prefix matches no replication, so the call itself answers 404
      // with code ReplicationNotFound.
      HttpResponse<String> sync = call("POST", "/replications/H4-" + UUID.randomUUID() + "/sync", null);
      assertThat(sync.statusCode()).isEqualTo(404);
      assertThat(JSON.readTree(sync.body()).get("code").asText()).isEqualTo("ReplicationNotFound");
   }

   // --- helpers

   /** The largest known sample of a view. */
   static double most(JsonNode view) {
      // Collects every "bytes" field at any depth and keeps only positive ones; for example, 0,
      // 512 and 2048 give 2048. With none, it returns 0, which test 3 reads as no sample yet.
      return view.findValues("bytes").stream().mapToDouble(JsonNode::asDouble).filter(b -> b > 0).max().orElse(0);
   }

   /**
    * The local site, the replicator's lookup service (the virtualization manager stand-in's), the local replicator
    * paired, and the replicator's placement for the manager's recoveries.
    */
   static void pair() throws Exception {
      // Runs first because it waits until the replicator accepts logins; placement must come last
      // because its call needs the session set here.
      lookupServiceSet(REPLICATOR, replicator, replicatorHome);
      session = login(MANAGER, ROOT_PASSWORD);
      json(call("POST", "/config/site", "{\"site\": \"site1\"}"));
      replicatorId = json(call("POST", "/replicators/local",
            "{\"ssoUser\": \"administrator@vsphere.local\", \"ssoPassword\": \"Passw0rd!\"}")).get("id").asText();
      placement(REPLICATOR);
   }

   /**
    * Waits until the replicator (its process and working folder) takes a root login, then sets its lookup service, the
    * virtualization manager stand-in's.
    */
   static void lookupServiceSet(String url, Process process, Path home) throws Exception {
      String replicatorSession = null;
      // A connection failure (IOException) retries every 500 ms, failing when i reaches 300 after
      // about 150 s of waiting; a dead process fails at once. A non-200 login fails the assertion
      // inside login and is not retried.
      for (int i = 0; replicatorSession == null; i++) {
         assertThat(process.isAlive()).as("the replicator stopped, see " + home.resolve("replicator.out")).isTrue();
         try {
            replicatorSession = login(url, ROOT_PASSWORD);
         } catch (IOException notYet) {
            assertThat(i).as("the replicator does not listen, see " + home.resolve("replicator.out")).isLessThan(300);
            Thread.sleep(500);
         }
      }
      // The lookup service is at local port 7444 with the inventory's thumbprint, and the call
      // must answer exactly 200.
      assertThat(send(url, "POST", "/config/lookup-service", replicatorSession,
            JSON.createObjectNode().put("url", "https://127.0.0.1:7444/lookupservice/sdk")
                  .put("thumbprint", INVENTORY.at("/lookupService/thumbprint").asText()).toString()).statusCode()).isEqualTo(200);
   }

   /** The replicator's placement for the manager's recoveries. */
   static void placement(String url) throws Exception {
      // The placement path is keyed by the manager's own id, read from its /config.
      String managerId = json(call("GET", "/config", null)).get("id").asText();
      // Sent with asManager and no session header, so only the manager's client certificate
      // authenticates it.
      HttpResponse<String> placement = asManager.send(HttpRequest.newBuilder(URI.create(url + "/managers/" + managerId + "/placement"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                  "{\"vcId\": \"" + vcId() + "\", \"datastoreId\": \"datastore-20\", \"datastoreFolder\": \"recovered\", "
                  + "\"resourcePool\": \"resgroup-8\", \"host\": \"host-10\", \"vmFolder\": \"group-v3\", \"networkId\": \"network-30\"}"))
            .build(), HttpResponse.BodyHandlers.ofString());
      assertThat(placement.statusCode()).as(placement.body()).isLessThan(300);
   }

   /** Starts a replication of the VM on the replicator; the manager learns the replicator's data address first. */
   static String start(String vmId) throws Exception {
      // Every start uses rpo 60 without quiescing, the local replicator at both ends, replicas in
      // folder replicas on datastore-21, and 3 retained instances.
      String body = "{\"vcId\": \"" + vcId() + "\", \"vmId\": \"" + vmId + "\", \"rpo\": 60, \"quiesced\": false, "
            + "\"sourceLocation\": {\"site\": \"site1\", \"replicatorId\": \"" + replicatorId + "\"}, "
            + "\"destinationLocation\": {\"site\": \"site1\", \"replicatorId\": \"" + replicatorId + "\"}, "
            + "\"replicationPlacement\": {\"vcId\": \"" + vcId() + "\", \"datastoreId\": \"datastore-21\", \"datastoreFolder\": \"replicas\"}, "
            + "\"retentionPolicy\": {\"rules\": [{\"numberOfInstances\": 3, \"distance\": 60}]}, \"targetDiskType\": \"THIN\"}";
      // Creation is retried every 5 s for up to 13 tries (attempts 0 to 12); the last try must
      // succeed or fails with the task's JSON. Each created id is recorded for stopReplicator.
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
   static List<String> vms() throws Exception {
      // Uses asManager with no session, so the list comes straight from the replicator's inventory
      // endpoint.
      HttpResponse<String> vms = asManager.send(HttpRequest.newBuilder(URI.create(REPLICATOR + "/inventory/" + vcId() + "/vms"))
            .GET().build(), HttpResponse.BodyHandlers.ofString());
      return json(vms).findValuesAsText("id");
   }

   static String vcId() {
      return INVENTORY.at("/vc/uuid").asText();
   }

   static HttpResponse<String> call(String method, String path, String body) throws Exception {
      return send(MANAGER, method, path, session, body);
   }

   /**
    * Every request asks for the v4.7 media type and declares a JSON body even when it has none.
    * The auth header is left out when auth is null, as it is for login.
    */
   static HttpResponse<String> send(String base, String method, String path, String auth, String body) throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .header("Accept", "application/vnd.vmware.h4-v4.7+json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (auth != null) {
         req.header("X-VCAV-Auth", auth);
      }
      return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   /**
    * Returns the token from the X-VCAV-Auth response header; a 200 answer without that header
    * throws NoSuchElementException.
    */
   static String login(String base, String password) throws Exception {
      HttpResponse<String> response = send(base, "POST", "/sessions", null, JSON.createObjectNode()
            .put("type", "localOsCredentials").put("username", "root").put("password", password).toString());
      assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
      return response.headers().firstValue("X-VCAV-Auth").orElseThrow();
   }

   static void fresh(String database) throws Exception {
      // Connects to the postgres maintenance database as user postgres. The name is concatenated
      // without quoting, so it must be a plain identifier.
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
   }

   static JsonNode json(HttpResponse<String> response) throws Exception {
      // A status of 300 or above fails with the body as the message; otherwise the body is parsed
      // as JSON.
      assertThat(response.statusCode()).as(response.body()).isLessThan(300);
      return JSON.readTree(response.body());
   }

   /** Waits until the manager's task ends. */
   static JsonNode awaited(HttpResponse<String> started) throws Exception {
      String id = json(started).get("id").asText();
      // Polls every 200 ms for up to 600 tries, about 120 s; any state other than RUNNING or
      // QUEUED ends the wait, including FAILED.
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

   // --- a second replicator of the site (README, "Replicator"): a folder, ports, instance, database and lwd address
   // (127.0.0.5) of its own, the traffic proxy at that address (its ../lwdproxy/conf/LWDPROXY), the same vCenter state

   static final String SECOND = "https://127.0.0.1:8243";
   static Path secondHome;
   static Process second;
   static String secondId;
   /** The replication that moves between the two replicators. */
   static String moved;

   /**
    * vcState must already be assigned, as startReplicator does before calling this, so both
    * replicators share one inventory state.
    */
   static void startSecondReplicator() throws Exception {
      fresh("h4replicator2_repl");
      Path folder = Files.createTempDirectory("h4replicator2-repl");
      // The proxy config lives at folder/lwdproxy/conf/LWDPROXY, a sibling of the replicator
      // folder, with its API endpoint on 127.0.0.5.
      Files.writeString(Files.createDirectories(folder.resolve("lwdproxy/conf")).resolve("LWDPROXY"), "APIENDPOINT=as://127.0.0.5:8045\n");
      // createDirectories returns folder/replicator/config and getParent drops config, so
      // secondHome is folder/replicator.
      secondHome = Files.createDirectories(folder.resolve("replicator/config")).getParent();
      // The copied base config and the overrides are written in one step. The overrides add a
      // random instance uuid, this replicator's database, ports 8243, 8283 and 8640, and the lwd
      // address.
      Files.writeString(secondHome.resolve("config/application.properties"), Files.readString(Paths.get("../012_replicator/config/application.properties"))
            + "\ninstance.uuid=" + UUID.randomUUID() + "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4replicator2_repl\n"
            + "https.endpoint.port=8243\nhttp.endpoint.port=8283\napi.port=8640\nlwd.ip.address=127.0.0.5\n"
            + "vc.state.file=" + vcState + "\n");
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", secondHome.toString())
            .redirectErrorStream(true).redirectOutput(secondHome.resolve("replicator.out").toFile());
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx600m");
      second = run.start();
      // The hook destroys the process only when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(second::destroy));
   }

   /** The instances' keys of the replication once it has synced, which must have added one. */
   static List<String> synced(String id, List<String> before) throws Exception {
      // Subtracts before from the new key list, which must leave exactly one key; for example,
      // before [a, b] and after [a, b, c] gives [c]. The full list is returned as the next call's
      // before.
      finished(call("POST", "/replications/" + id + "/sync", null));
      List<String> keys = json(call("GET", "/replications/" + id + "/instances", null)).findValuesAsText("key");
      List<String> added = new ArrayList<>(keys);
      added.removeAll(before);
      assertThat(added).as("the sync's instance").hasSize(1);
      return keys;
   }

   @Test
   @Order(12)
   void theDestinationAndTheSourceSwitchToASecondReplicatorAndBack() throws Exception {
      // Waits for the second replicator, started before the first test, to accept a root login,
      // then sets its lookup service.
      lookupServiceSet(SECOND, second, secondHome);
      // The thumbprint is the SHA-256 of the DER encoding of the certificate in the second
      // replicator's hbrsrv.pem, registered as apiThumbprint.
      String thumbprint = new HashUtil().sha256(CertUtil.parseX509(Files.readString(secondHome.resolve("config/hbrsrv.pem"))).getEncoded());
      secondId = json(call("POST", "/replicators", JSON.createObjectNode().put("owner", "*").put("site", "site1").put("description", "second")
            .set("details", JSON.createObjectNode().put("apiUrl", SECOND).put("apiThumbprint", thumbprint)
                  .put("rootPassword", ROOT_PASSWORD).put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!")).toString()))
            .get("id").asText();
      // Gives the second replicator its own recovery placement for this manager, so recoveries
      // there have a target.
      placement(SECOND);

      // a VM an earlier test recovered
      List<String> inventory = INVENTORY.at("/vc/objects").findValuesAsText("id");
      // Takes the first listed VM absent from the original inventory, one made by an earlier
      // recovery; orElseThrow fails if there is none.
      moved = start(vms().stream().filter(vm -> !inventory.contains(vm)).findFirst().orElseThrow());
      List<String> keys = synced(moved, List.of());
      // Destination then source move to the second replicator, then source then destination move
      // back, so both ends end on the local replicator. Each switch must show in settings and be
      // followed by a sync adding exactly one instance.
      String[][] switches = {{"destination", secondId}, {"source", secondId}, {"source", replicatorId}, {"destination", replicatorId}};
      for (String[] to : switches) {
         finished(call("POST", "/replications/" + moved + "/switch-" + to[0] + "-replicator", "{\"newReplicatorId\": \"" + to[1] + "\"}"));
         assertThat(json(call("GET", "/replications/" + moved, null)).at("/settings/" + to[0] + "Location/replicatorId").asText())
               .isEqualTo(to[1]);
         keys = synced(moved, keys);
      }
      // An unknown replicator id makes the task fail with ReplicatorNotFound, and the destination
      // stays unchanged.
      JsonNode unknown = awaited(call("POST", "/replications/" + moved + "/switch-destination-replicator",
            "{\"newReplicatorId\": \"" + UUID.randomUUID() + "\"}"));
      assertThat(unknown.at("/error/code").asText()).isEqualTo("ReplicatorNotFound");
      assertThat(json(call("GET", "/replications/" + moved, null)).at("/settings/destinationLocation/replicatorId").asText())
            .isEqualTo(replicatorId);
   }

   @Test
   @Order(13)
   void maintenanceModeMovesTheReplicationToTheSecondReplicatorWhereItSyncsAndFailsOver() throws Exception {
      List<String> keys = json(call("GET", "/replications/" + moved + "/instances", null)).findValuesAsText("key");
      // awaited, not finished, because the first attempts may fail before the second replicator is
      // seen online.
      JsonNode entered = awaited(call("POST", "/replicators/" + replicatorId + "/enter-maintenance-mode", null));
      // the second replicator takes over once the manager's health check has seen it online
      for (int i = 0; i < 60 && "FAILED".equals(entered.get("state").asText()); i++) {
         // Retries up to 60 times, 2 s apart; every failure must carry this code, and the last
         // result must be SUCCEEDED.
         assertThat(entered.at("/error/code").asText()).isEqualTo("UnableToPutReplicatorInMaintenanceMode");
         Thread.sleep(2000);
         entered = awaited(call("POST", "/replicators/" + replicatorId + "/enter-maintenance-mode", null));
      }
      assertThat(entered.get("state").asText()).as(entered.toString()).isEqualTo("SUCCEEDED");
      JsonNode settings = json(call("GET", "/replications/" + moved, null)).get("settings");
      // Maintenance mode must have moved both ends of the replication to the second replicator.
      assertThat(settings.at("/sourceLocation/replicatorId").asText()).isEqualTo(secondId);
      assertThat(settings.at("/destinationLocation/replicatorId").asText()).isEqualTo(secondId);
      synced(moved, keys);
      // The local replicator leaves maintenance mode before the failover, which then runs from the
      // second replicator.
      finished(call("POST", "/replicators/" + replicatorId + "/exit-maintenance-mode", null));
      JsonNode failover = finished(call("POST", "/replications/" + moved + "/failover", "{\"powerOn\": true}"));
      assertThat(failover.at("/result/recoveryState").asText()).isEqualTo("COMPLETE");
      assertThat(vms()).contains(failover.at("/result/vmId").asText());
   }

   @Test
   @Order(14)
   void aFailedOverReplicationWhoseDestinationMovedIsDeletedOnTheSecondReplicator() throws Exception {
      // failed over before maintenance mode moved its destination: the second replicator holds no proxy route for it
      assertThat(json(call("GET", "/replications/" + replication, null)).at("/settings/destinationLocation/replicatorId").asText())
            .isEqualTo(secondId);
      // destinations reads the second replicator directly, so the replication must be listed there
      // before the delete and gone after it.
      assertThat(destinations()).contains(replication);
      JsonNode deleted = finished(call("DELETE", "/replications/" + replication + "?diskCleanup=REMOVE_ALL", null));
      // Removed from the list so stopReplicator does not delete it a second time.
      replications.remove(replication);
      assertThat(deleted.get("warnings").findValuesAsText("code")).isEmpty();
      assertThat(destinations()).doesNotContain(replication);
   }

   /** The replications the second replicator is destination of, as the manager sees them there. */
   static List<String> destinations() throws Exception {
      // Sent with asManager to the second replicator's destination list, collecting each entry's
      // replicationId.
      return json(asManager.send(HttpRequest.newBuilder(URI.create(SECOND + "/replications/destination")).GET().build(),
            HttpResponse.BodyHandlers.ofString())).findValuesAsText("replicationId");
   }
}
