/*
 * Drives the on-premises replicator through MockMvc against a real PostgreSQL database and
 * file-backed edge and vCenter state. The static block recreates the database and sets system
 * properties before Spring reads them. Each test gets a fresh login token and lookup-service
 * configuration from loginAndPair. Every request then passes through auth, which adds HTTPS and
 * the token, and through call, which demands a 2xx status. Endpoints that answer with a task are
 * polled by finished until the task ends. The database outlives single tests within the run, so
 * the manager and cloud rows are inserted only when absent.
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
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.services.onprem.TrafficShapingService;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The on-premises replicator (profile onprem) as its start command runs it: the shipped settings file with its
 * own database (h4onprem_test), its tunnel named in the settings, its vCenter's data (config/vc-inventory-onprem.json,
 * with an edge VM), a paired cloud's manager stored as pairing stores it. Needs the setup command (stubs/appliance/setup.sh) for the appliance tool stand-ins.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
@ActiveProfiles("onprem")
class OnpremReplicatorTest {
   /**
    * Every request built through auth gets this post-processor, so the replicator sees it as a
    * secure request on port 8043 rather than plain HTTP.
    */
   static final RequestPostProcessor HTTPS = request -> {
      request.setScheme("https");
      request.setSecure(true);
      request.setServerPort(8043);
      return request;
   };
   /**
    * Fixed rather than random so the existence checks in loginAndPair and in the data-cap test
    * find rows left by an earlier test in the same run.
    */
   static final UUID MANAGER_ID = UUID.fromString("5d0c3a1e-8b7f-4e2a-9c6d-1f3e5a7b9c20");
   static final Properties SETTINGS = new Properties();
   static final JsonNode INVENTORY;
   /**
    * Thirty-two colon-joined pairs, used as the edge's thumbprint when adding and updating it, and
    * as the cloud's thumbprint in the data-cap test.
    */
   static final String EDGE_THUMBPRINT = String.join(":", Collections.nCopies(32, "AB"));
   static final Path EDGE_STATE;
   static final Path VC_STATE;

   static {
      try {
         // Connects to the server's default postgres database because h4onprem_test cannot be
         // dropped while connected to it. Dropping first gives each JVM an empty database.
         try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
              Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS h4onprem_test");
            s.execute("CREATE DATABASE h4onprem_test");
         }
         Path home = Files.createTempDirectory("h4onprem");
         // The later reads of hbr.cert.location and the keystore.* keys rely on SETTINGS holding
         // them once this returns.
         Path config = ReplicatorServiceTest.settings(SETTINGS, home);
         // Set after the shared settings call, so these values replace whatever that call put
         // under the same keys.
         SETTINGS.setProperty("instance.uuid", UUID.randomUUID().toString());
         SETTINGS.setProperty("spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/h4onprem_test");
         // the appliance's tunnel (not reached by these jobs); its certificate here is the service's own
         SETTINGS.setProperty("tunnel.id", UUID.randomUUID().toString());
         SETTINGS.setProperty("tunnel.url", "https://127.0.0.3:8147");
         // The tunnel's certificate is the file named by hbr.cert.location, so the data-cap test
         // can parse and reuse it.
         SETTINGS.setProperty("tunnel.certificate", Files.readString(Path.of(SETTINGS.getProperty("hbr.cert.location"))));
         ReplicatorServiceTest.schema(SETTINGS, config);
         // the on-premises vCenter's data, as the start command names it (this class runs in a JVM of its own)
         System.setProperty("vc.inventory.file", Path.of("config/vc-inventory-onprem.json").toAbsolutePath().toString());
         // Parsed separately so the tests can look up the same SSO user, lookup-service thumbprint
         // and VC uuid that the replicator sees.
         INVENTORY = new ObjectMapper().readTree(Path.of("config/vc-inventory-onprem.json").toFile());
         // the network edge's and the vCenter's state files, as the start command hands on the settings edge.state.file
         // and vc.state.file
         EDGE_STATE = home.resolve("edge-state.json");
         System.setProperty("edge.state.file", EDGE_STATE.toString());
         VC_STATE = home.resolve("vc-state.json");
         System.setProperty("vc.state.file", VC_STATE.toString());
      } catch (Exception e) {
         // A static initializer cannot throw checked exceptions, so any setup failure is wrapped.
         // The class then fails to load and no test runs.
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

   @Autowired
   CloudRepo cloudRepo;

   @Autowired
   TrafficShapingService trafficShapingService;

   /**
    * Replaced before every test by the X-VCAV-Auth header returned from the session login.
    */
   String auth;

   /** Logs in, sets the lookup service with its SSO administrator and stores the paired cloud's manager. */
   @BeforeEach
   void loginAndPair() throws Exception {
      // The root password comes from H4_ROOT_PASSWORD when set, otherwise from the literal
      // default. A non-200 login fails the test before any other call.
      auth = mvc.perform(post("/sessions").with(HTTPS).contentType(MediaType.APPLICATION_JSON)
                  .content("{\"type\": \"localOsCredentials\", \"username\": \"root\", \"password\": \""
                  + System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1") + "\"}"))
            .andExpect(status().isOk()).andReturn().getResponse().getHeader("X-VCAV-Auth");
      // The first SSO user in the inventory serves twice: as the lookup service's administrator
      // and as the stored manager's user and password.
      JsonNode user = INVENTORY.at("/sso/users/0");
      call(post("/config/lookup-service").contentType(MediaType.APPLICATION_JSON).content(
            "{\"url\": \"https://127.0.0.1:7444/lookupservice/sdk\", \"thumbprint\": \""
                  + INVENTORY.at("/lookupService/thumbprint").asText() + "\", \"ssoAdminCredentials\": {\"ssoUser\": \""
                  + user.get("name").asText() + "\", \"ssoPassword\": \"" + user.get("password").asText() + "\"}}"));
      // The context and database persist across tests, so the manager is inserted only on the
      // first run of this method.
      if (managerRepo.findById(MANAGER_ID).isEmpty()) {
         KeyStore ks = KeyStore.getInstance(SETTINGS.getProperty("keystore.type"));
         try (InputStream in = Files.newInputStream(Path.of(SETTINGS.getProperty("keystore.location")))) {
            ks.load(in, SETTINGS.getProperty("keystore.password").toCharArray());
         }
         // The stored thumbprint is the SHA-256 from HashUtil over the encoded certificate at
         // keystore.alias. It is read from the same keystore the settings name.
         String thumbprint = new HashUtil().sha256(ks.getCertificate(SETTINGS.getProperty("keystore.alias")).getEncoded());
         // The password is stored only after secretKeeper.encrypt, as the repository is expected
         // to hold it.
         managerRepo.add(new ManagerPeer(MANAGER_ID, "cloud manager", thumbprint, "root", "https://127.0.0.1:8044",
               user.get("name").asText(), secretKeeper.encrypt(user.get("password").asText()), null, false));
      }
   }

   @Test
   void autonomousEdgeIsCheckedAddedConfiguredAndRemoved() throws Exception {
      String vcId = INVENTORY.at("/vc/uuid").asText();
      // containsExactly requires the VC to offer edge-01 as its only edge VM.
      assertThat(json(call(get("/managers/" + MANAGER_ID + "/vcenters/" + vcId + "/edge-vms"))).findValuesAsText("name"))
            .containsExactly("edge-01");
      // A template whose %s is the password, so the same edge can be checked and added with
      // different credentials.
      String edge = "{\"managerId\": \"" + MANAGER_ID + "\", \"vcUuid\": \"" + vcId + "\", \"moId\": \"vm-200\", "
            + "\"apiUrl\": \"https://127.0.0.1:9443\", \"thumbprint\": \"" + EDGE_THUMBPRINT + "\", "
            + "\"username\": \"admin\", \"password\": \"%s\", \"name\": \"edge1\"}";
      // the edge keeps the credentials it was first signed in with
      mvc.perform(auth(post("/autonomous-edges/check")).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(edge, "Edge-pass1"))).andExpect(status().isNoContent());
      // The edge was first signed in with Edge-pass1, so adding it with another password must be
      // refused with a 4xx.
      mvc.perform(auth(post("/autonomous-edges")).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(edge, "wrong"))).andExpect(status().is4xxClientError());
      String id = json(call(post("/autonomous-edges").contentType(MediaType.APPLICATION_JSON)
            .content(String.format(edge, "Edge-pass1")))).get("id").asText();

      JsonNode details = json(call(get("/autonomous-edges/" + id)));
      assertThat(details.get("apiUrl").asText()).isEqualTo("https://127.0.0.1:9443");
      assertThat(details.get("vmName").asText()).isEqualTo("edge-01");
      // Reads return a placeholder in place of the stored password.
      assertThat(details.get("password").asText()).isEqualTo("<censored>");
      JsonNode networks = json(call(get("/autonomous-edges/" + id + "/network-config")));
      assertThat(networks.at("/managementNetwork/name").asText()).isEqualTo("VM Network");
      assertThat(networks.at("/trunkNetwork/name").asText()).isEqualTo("edge-trunk");
      assertThat(json(call(get("/autonomous-edges/" + id + "/available-config-networks"))).findValuesAsText("id"))
            .contains("network-30");
      // Changes only the uplink to dvportgroup-42 and keeps the management and trunk networks as
      // read. The PUT returns a task, which finished waits on.
      ObjectNode moved = ((ObjectNode) networks.deepCopy()).set("uplinkNetwork",
            mapper.createObjectNode().put("moId", "dvportgroup-42"));
      finished(json(call(put("/autonomous-edges/" + id + "/network-config").contentType(MediaType.APPLICATION_JSON)
            .content(moved.toString()))));
      // The uplink's name is read back through the VC, so dvportgroup-42 must appear as vlan-10.
      assertThat(json(call(get("/autonomous-edges/" + id + "/network-config"))).at("/uplinkNetwork/name").asText())
            .isEqualTo("vlan-10");
      // the vCenter as a restart finds it: its state file as it was with the uplink on vlan-10
      String vcKept = Files.readString(VC_STATE);
      // Puts the original networks back; the next step then overwrites the VC state file with the
      // copy saved before this revert.
      finished(json(call(put("/autonomous-edges/" + id + "/network-config").contentType(MediaType.APPLICATION_JSON)
            .content(networks.toString()))));
      Files.writeString(VC_STATE, vcKept);
      // Still vlan-10 after the revert, so the read follows the restored state file and not the
      // revert just made.
      assertThat(json(call(get("/autonomous-edges/" + id + "/network-config"))).at("/uplinkNetwork/name").asText())
            .isEqualTo("vlan-10");
      // Changes only the name. The answer's state is compared with a fresh read two lines further
      // on.
      JsonNode updated = json(call(put("/autonomous-edges/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"apiUrl\": \"https://127.0.0.1:9443\", "
            + "\"thumbprint\": \"" + EDGE_THUMBPRINT + "\", \"username\": \"admin\", \"password\": \"Edge-pass1\", \"name\": \"edge2\"}")));
      JsonNode read = json(call(get("/autonomous-edges/" + id)));
      assertThat(read.get("name").asText()).isEqualTo("edge2");
      // the update answers with the edge's connection state, as a read does
      assertThat(updated.get("state")).isEqualTo(read.get("state"));
      JsonNode stretch = json(call(get("/autonomous-edges/" + id + "/available-stretch-networks")));
      // Only the port group chosen as uplink is offered for stretching, and its VLAN must be 10.
      assertThat(stretch.findValuesAsText("id")).containsExactly("dvportgroup-42");
      assertThat(stretch.at("/0/config/vlanId").asInt()).isEqualTo(10);

      // VLAN 0 in the request, while the subnet and gateway are checked in the read that follows.
      finished(json(call(put("/autonomous-edges/" + id + "/uplink-port").contentType(MediaType.APPLICATION_JSON)
            .content("{\"vlan\": 0, \"mtu\": 1500, \"subnet\": \"10.0.0.2/24\", \"gateway\": \"10.0.0.1\"}"))));
      JsonNode uplink = json(call(get("/autonomous-edges/" + id + "/uplink-port")));
      assertThat(uplink.get("subnet").asText()).isEqualTo("10.0.0.2/24");
      assertThat(uplink.get("gateway").asText()).isEqualTo("10.0.0.1");
      // Saves the edge state while the uplink port exists, so it can be restored after the delete.
      String kept = Files.readString(EDGE_STATE);
      finished(json(call(delete("/autonomous-edges/" + id + "/uplink-port"))));
      mvc.perform(auth(get("/autonomous-edges/" + id + "/uplink-port"))).andExpect(status().isNotFound());
      // the edge as a restart finds it: its state file as it was with the uplink port, read by a new client (the check)
      Files.writeString(EDGE_STATE, kept);
      // The check opens a new client against the restored file, after which the deleted port must
      // be visible again.
      mvc.perform(auth(post("/autonomous-edges/check")).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(edge, "Edge-pass1"))).andExpect(status().isNoContent());
      assertThat(json(call(get("/autonomous-edges/" + id + "/uplink-port"))).get("subnet").asText()).isEqualTo("10.0.0.2/24");
      // Removed again so the edge is left without an uplink port before its sessions are listed
      // and it is deleted.
      finished(json(call(delete("/autonomous-edges/" + id + "/uplink-port"))));
      assertThat(json(call(get("/autonomous-edges/" + id + "/l2vpn-client-sessions")))).isEmpty();

      // Deleting the edge answers 204 directly rather than a task, and a later read gives 404.
      mvc.perform(auth(delete("/autonomous-edges/" + id))).andExpect(status().isNoContent());
      mvc.perform(auth(get("/autonomous-edges/" + id))).andExpect(status().isNotFound());
   }

   @Test
   void vsphereUiPluginIsRegisteredAndUnregistered() throws Exception {
      // Registration answers with status OK. After the DELETE the same GET reports MISSING.
      assertThat(json(call(post("/config/vsphere-ui"))).get("status").asText()).isEqualTo("OK");
      assertThat(json(call(get("/config/vsphere-ui"))).get("status").asText()).isEqualTo("OK");
      mvc.perform(auth(delete("/config/vsphere-ui"))).andExpect(status().isNoContent());
      assertThat(json(call(get("/config/vsphere-ui"))).get("status").asText()).isEqualTo("MISSING");
   }

   @Test
   void telemetryIsSwitchedOn() throws Exception {
      // Only the status is checked here, through call; the GET must then report enabled as true.
      call(post("/config/telemetry").contentType(MediaType.APPLICATION_JSON).content("{\"enabled\": true}"));
      assertThat(json(call(get("/config/telemetry"))).get("enabled").asBoolean()).isTrue();
   }

   /** The smallest data cap of the paired clouds limits the traffic to the tunnel's data port. */
   @Test
   void dataCapOfThePairedCloudShapesTheTraffic() throws Exception {
      // The tunnel certificate from the settings, in PEM form, serves both as the cloud's
      // certificate and as its one-element list.
      String cert = CertUtil.toPem(CertUtil.parseX509(SETTINGS.getProperty("tunnel.certificate")), true);
      // Saved only when absent, since the row may remain from an earlier run in this context. The
      // assertion below expects 50, the value passed here.
      if (cloudRepo.findById(MANAGER_ID).isEmpty()) {
         cloudRepo.saveCloudDetails(new CloudDetails(MANAGER_ID, "https://127.0.0.1:8048", EDGE_THUMBPRINT,
               UUID.randomUUID(), "cloud1", "cloud site", "org1", 50L, false, true, "onprem1", "on-premises site",
               "127.0.0.1", 8048, cert, Collections.singletonList(cert), null, 0), Collections.emptyList());
      }
      trafficShapingService.configureDataCap();
      // The traffic rules are keyed by interface and port, so the cap for the data port sits under
      // lo:DST_PORT.
      JsonNode limits = mapper.readTree(Path.of("/opt/vmware/h4/etc/traffic-control.json").toFile());
      assertThat(limits.get("lo:" + TrafficShapingService.DST_PORT).asInt()).isEqualTo(50);
      // With the only paired cloud removed, there is no cap to apply, so the rewritten file must
      // lack the key.
      cloudRepo.delete(MANAGER_ID);
      trafficShapingService.configureDataCap();
      assertThat(mapper.readTree(Path.of("/opt/vmware/h4/etc/traffic-control.json").toFile())
            .has("lo:" + TrafficShapingService.DST_PORT)).isFalse();
   }

   // --- helpers

   MockHttpServletRequestBuilder auth(MockHttpServletRequestBuilder request) {
      // Adds both the HTTPS post-processor and the current session token. Tests that expect a
      // non-2xx status use this directly instead of call.
      return request.with(HTTPS).header("X-VCAV-Auth", auth);
   }

   /**
    * Any status outside 2xx fails the test here, so callers only ever receive a successful body.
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
      // Polls at most 600 times with a 100 ms sleep between polls, about 60 seconds, before giving
      // up.
      for (int i = 0; i < 600; i++) {
         JsonNode now = json(call(get("/tasks/" + task.get("id").asText())));
         String state = now.get("state").asText();
         // Any state other than RUNNING or QUEUED counts as ended. A failed or cancelled task then
         // fails the assertion, with the task's JSON as the message.
         if (!"RUNNING".equals(state) && !"QUEUED".equals(state)) {
            assertThat(state).as(now.toString()).isEqualTo("SUCCEEDED");
            return now;
         }
         Thread.sleep(100);
      }
      // Reports the original task JSON when the polls run out.
      throw new AssertionError("task did not end: " + task);
   }
}
