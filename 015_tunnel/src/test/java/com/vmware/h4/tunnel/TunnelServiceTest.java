/*
 * Starts the tunnel application with settings prepared for this run, then exercises its REST API
 * and its tunnel listener. The static block copies the shipped settings, takes a free port for
 * both the listener and the advertised endpoint, moves the folders into a temporary home, writes
 * the file, sets system properties and creates the schema, all before Spring starts. Each test
 * logs in for a session token that `auth` and `call` attach. The relay test opens raw sockets to
 * NEXUS_PORT and checks that the bytes reach the destination selected by the TLS server name, or
 * the default destination when there is none. `finished` polls tasks until they leave RUNNING and
 * then compares their state with the expected one.
 */
package com.vmware.h4.tunnel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.tunnel.service.TrafficShapingService;
import com.vmware.spring.config.AppConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The tunnel service as its start command runs it: the shipped settings file (with this run's folders, ports
 * and keystore), InitDatabaseSchema on database h4tunnel, then Application. Needs the setup command
 * (stubs/appliance/setup.sh): the appliance tool stand-ins, the root password and the tunnel keystore.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class TunnelServiceTest {
   /**
    * Taken from H4_ROOT_PASSWORD when it is set, otherwise the fixed default. It must match the
    * password the setup command gave root.
    */
   static final String ROOT_PASSWORD = System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1");
   /**
    * Port chosen once at class initialization. The service listens on it, and the relay test
    * connects to it.
    */
   static final int NEXUS_PORT;
   /**
    * Keeps the shipped values unchanged; only the modified copy is written to disk. Tests
    * therefore read instance.uuid and the keystore entries as shipped.
    */
   static final Properties SETTINGS = new Properties();

   static {
      try {
         Path home = Files.createTempDirectory("h4tunnel");
         try (InputStream in = new FileInputStream("settings/application.properties")) {
            SETTINGS.load(in);
         }
         // A separate copy, so that the overrides below never reach SETTINGS.
         Properties settings = new Properties();
         settings.putAll(SETTINGS);
         // Binding port 0 lets the OS pick a free port. The socket is closed immediately so the
         // service can bind that port itself.
         try (ServerSocket free = new ServerSocket(0)) {
            NEXUS_PORT = free.getLocalPort();
         }
         // Listener port and advertised endpoint port are both set to the same free port.
         settings.setProperty("tnexus.listen.port", "" + NEXUS_PORT);
         settings.setProperty("tunnel.endpoint.port", "" + NEXUS_PORT);
         // Sets each folder path under home, for example backup.folder becomes home/backup. These
         // folders are not created here.
         for (String folder : new String[] {"tnexus.db", "backup", "restore", "diagnostics.bundle"}) {
            settings.setProperty(folder + ".folder", home.resolve(folder).toString());
         }
         // With logging.file.name removed, the written settings name no log file.
         settings.remove("logging.file.name");
         Path config = Files.createDirectories(home.resolve("config"));
         try (OutputStream out = new FileOutputStream(config.resolve("application.properties").toFile())) {
            settings.store(out, null);
         }
         // Same order as the replicator test: system properties and schema come before the Spring
         // context, which reads this config folder.
         System.setProperty("h4.config.folder", config.toString());
         System.setProperty("spring.config.additional-location", "file:" + config + "/");
         InitDatabaseSchema.main(new String[] {config.resolve("application.properties").toString()});
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   /** The service answers plain http with a redirect to https. */
   static final RequestPostProcessor HTTPS = request -> {
      // Unlike the replicator's processor, this one leaves the server port unchanged.
      request.setScheme("https");
      request.setSecure(true);
      return request;
   };

   @Autowired
   MockMvc mvc;

   @Autowired
   ObjectMapper mapper;

   @Autowired
   AppConfig appConfig;

   String auth;

   @BeforeEach
   void login() throws Exception {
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
      // A protected endpoint called without the token must answer 401.
      mvc.perform(get("/diagnostics/about").with(HTTPS)).andExpect(status().isUnauthorized());
   }

   @Test
   void aboutNamesTheTunnelService() throws Exception {
      JsonNode about = json(call(get("/diagnostics/about")));
      assertThat(about.get("instanceId").asText()).isEqualTo(SETTINGS.getProperty("instance.uuid"));
   }

   @Test
   void routesAreReplacedAndRelayConnectionsByServerName() throws Exception {
      // Two local listeners act as relay targets: named for server name tn-a.tnexus.io, fallback
      // as the default destination. Both are closed at the end.
      try (ServerSocket named = new ServerSocket(0); ServerSocket fallback = new ServerSocket(0)) {
         // PUT replaces the whole route table, and the answer must be 204.
         mvc.perform(auth(put("/routes")).contentType(MediaType.APPLICATION_JSON).content(
               "{\"destinationGroup\": {\"label\": \"site1\", \"destinations\": {\"tn-a.tnexus.io\": "
                     + "[{\"address\": \"127.0.0.1\", \"port\": " + named.getLocalPort() + ", \"userData\": \"MANAGER\"}]}},"
                     + "\"sites\": [\"site1\"], \"defaultDestination\": [{\"address\": \"127.0.0.1\", \"port\": "
                     + fallback.getLocalPort() + ", \"userData\": \"REPLICATOR\"}],"
                     + "\"reverseServers\": [], \"reverseRoutes\": {}}"))
               .andExpect(status().isNoContent());

         // The table read back is keyed by site label, then server name, then list index.
         JsonNode table = json(call(get("/routes")));
         assertThat(table.at("/routingRules/site1/forwardDestinations/tn-a.tnexus.io/0/port").asInt())
               .isEqualTo(named.getLocalPort());

         // A real TLS ClientHello carrying this server name. The tunnel must pick the named
         // destination from it and relay the bytes unchanged.
         byte[] hello = clientHello("tn-a.tnexus.io");
         try (Socket client = new Socket("127.0.0.1", NEXUS_PORT)) {
            client.getOutputStream().write(hello);
            // The 5-second accept timeout makes the test fail instead of hanging if nothing is
            // relayed.
            named.setSoTimeout(5000);
            try (Socket relayed = named.accept()) {
               // readNBytes blocks until the full hello has arrived, so a partial relay cannot
               // pass the check.
               byte[] got = relayed.getInputStream().readNBytes(hello.length);
               assertThat(got).isEqualTo(hello);
            }
         }
         try (Socket client = new Socket("127.0.0.1", NEXUS_PORT)) {
            // Plain text carries no server name, so it must reach the default destination. The 14
            // below is the length of this text.
            client.getOutputStream().write("no server name".getBytes());
            fallback.setSoTimeout(5000);
            try (Socket relayed = fallback.accept()) {
               assertThat(new String(relayed.getInputStream().readNBytes(14))).isEqualTo("no server name");
            }
         }
      }
   }

   @Test
   void endpointsAreStoredInTheSettingsFile() throws Exception {
      assertThat(json(call(get("/config"))).get("id").asText()).isEqualTo(SETTINGS.getProperty("instance.uuid"));
      // The answer holds both a configured and an effective block. The public address and port are
      // distinct values, so each block can be checked.
      JsonNode info = json(call(auth(post("/config/endpoints")).contentType(MediaType.APPLICATION_JSON).content(
            "{\"mgmtAddress\": \"127.0.0.1\", \"mgmtPort\": 8047, \"tunnelAddress\": \"127.0.0.1\", "
                  + "\"tunnelPort\": " + NEXUS_PORT + ", \"tunnelPublicAddress\": \"127.0.0.2\", \"tunnelPublicPort\": 443}")));
      assertThat(info.at("/configured/tunnelPublicAddress").asText()).isEqualTo("127.0.0.2");
      assertThat(info.at("/effective/tunnelPublicPort").asInt()).isEqualTo(443);
   }

   @Test
   void trafficShapingIsSetThroughTheApplianceTool() throws Exception {
      // Sets a rate of 100 on eth0 and expects 204, then reads both values back.
      mvc.perform(auth(post("/config/traffic-shaping")).contentType(MediaType.APPLICATION_JSON)
            .content("{\"rate\": 100, \"nic\": \"eth0\"}")).andExpect(status().isNoContent());
      JsonNode cap = json(call(get("/config/traffic-shaping")));
      assertThat(cap.get("rate").asLong()).isEqualTo(100);
      assertThat(cap.get("nic").asText()).isEqualTo("eth0");
   }

   @Test
   void trafficShapingNeverSetNamesTheDefaultNic() throws Exception {
      // Reloads the settings, clears both traffic-shaping keys and saves, which simulates a cap
      // that was never set. The GET must then report ens160 as the nic.
      appConfig.load();
      appConfig.setProperty(TrafficShapingService.GLOBAL_DATA_CAP, null);
      appConfig.setProperty(TrafficShapingService.GLOBAL_DATA_CAP_DEVICE, null);
      appConfig.save();
      JsonNode cap = json(call(get("/config/traffic-shaping")));
      assertThat(cap.path("nic").asText()).isEqualTo("ens160");
   }

   @Test
   void backupIsListedDownloadedAndRestored() throws Exception {
      JsonNode task = finished(json(call(auth(post("/backups")).contentType(MediaType.APPLICATION_JSON)
            .content("{\"password\": \"Backup-passw0rd!\"}"))), "SUCCEEDED");
      String id = task.at("/result/id").asText();
      assertThat(json(call(get("/backups"))).findValuesAsText("id")).contains(id);
      byte[] archive = mvc.perform(auth(get("/backups/" + id))).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsByteArray();
      assertThat(archive).isNotEmpty();

      // A restore request with the wrong password is still accepted, but its task must end FAILED.
      finished(json(call(restore(archive, "Wrong-passw0rd!"))), "FAILED");
      // The restored database is the one of the moment the backup was taken: it knows neither the
      // backup's own record nor the restore task.
      String restore = json(call(restore(archive, "Backup-passw0rd!"))).get("id").asText();
      // Polls at most 600 times, 100 ms apart, until the restore task is unknown (404). The check
      // that follows requires the backup's own record to be absent.
      for (int i = 0; i < 600 && mvc.perform(auth(get("/tasks/" + restore))).andReturn().getResponse().getStatus() != 404; i++) {
         Thread.sleep(100);
      }
      assertThat(json(call(get("/backups"))).findValuesAsText("id")).doesNotContain(id);
   }

   MockHttpServletRequestBuilder restore(byte[] archive, String password) {
      // Builds the request without the token. Callers pass it through call, which adds the token.
      return post("/backups/restore").header("Secret", password)
            .contentType(MediaType.APPLICATION_OCTET_STREAM).content(archive);
   }

   @Test
   void supportBundleIsGeneratedAndDownloaded() throws Exception {
      JsonNode task = finished(json(call(auth(post("/diagnostics/bundles")))), "SUCCEEDED");
      String id = task.at("/result/id").asText();
      byte[] bundle = mvc.perform(auth(get("/diagnostics/bundles/" + id))).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsByteArray();
      assertThat(bundle).isNotEmpty();
      // the bundle quota is kept across runs: remove the bundle again
      finished(json(call(auth(delete("/diagnostics/bundles/" + id)))), "SUCCEEDED");
   }

   @Test
   void applianceSettingsGoThroughTheApplianceTools() throws Exception {
      // The API must return the keystore certificate as Base64 of its DER bytes, the same form
      // that certificate() builds.
      assertThat(json(call(get("/config/certificate"))).get("encoded").asText()).isEqualTo(certificate());
      assertThat(json(call(get("/config/network/nics")))).isNotEmpty();
      assertThat(json(call(get("/os/ntp")))).isNotNull();
      assertThat(json(call(get("/upgrade/repository-url")))).isNotNull();
   }

   @Test
   void apiClientCertificateNeedsTheRootPassword() throws Exception {
      String request = "{\"clientId\": \"client-1\", \"clientCert\": \"" + certificate() + "\"}";
      // This endpoint authenticates by the root password in the Secret header: a wrong password
      // and a request with no credentials both get 401.
      mvc.perform(post("/api-client-auth").with(HTTPS).header("Secret", "wrong")
            .contentType(MediaType.APPLICATION_JSON).content(request)).andExpect(status().isUnauthorized());
      JsonNode registered = json(call(post("/api-client-auth").header("Secret", ROOT_PASSWORD)
            .contentType(MediaType.APPLICATION_JSON).content(request)));
      assertThat(registered.get("id").asText()).isEqualTo("client-1");
      mvc.perform(delete("/api-client-auth").with(HTTPS)).andExpect(status().isUnauthorized());
   }

   @Test
   void healthAndRouteStatusTasksEndAndAreListed() throws Exception {
      JsonNode health = finished(json(call(auth(post("/diagnostics/health")))), "SUCCEEDED");
      // Accepts a dbError that is either null or missing.
      assertThat(health.at("/result/dbError").isNull() || health.at("/result/dbError").isMissingNode()).isTrue();
      JsonNode routes = finished(json(call(auth(post("/diagnostics/route-status")))), "SUCCEEDED");
      assertThat(routes.at("/result/destinations").isArray()).isTrue();
      // The task list is under items. findParents collects every object that has an id; filtering
      // by the route-status task's id must leave exactly one entry, in state SUCCEEDED.
      JsonNode listed = json(call(get("/tasks"))).get("items");
      assertThat(listed.findParents("id").stream()
            .filter(t -> t.get("id").asText().equals(routes.get("id").asText()))
            .map(t -> t.get("state").asText())).containsExactly("SUCCEEDED");
   }

   // --- helpers

   MockHttpServletRequestBuilder auth(MockHttpServletRequestBuilder request) {
      return request.with(HTTPS).header("X-VCAV-Auth", auth);
   }

   String call(MockHttpServletRequestBuilder request) throws Exception {
      return mvc.perform(auth(request)).andExpect(status().is2xxSuccessful())
            .andReturn().getResponse().getContentAsString();
   }

   JsonNode json(String body) throws Exception {
      return mapper.readTree(body);
   }

   /** Waits until the task ends and checks its end state. */
   JsonNode finished(JsonNode task, String endState) throws Exception {
      // At most 600 polls, 100 ms apart. Only RUNNING counts as still active; any other state ends
      // the wait and must equal endState.
      for (int i = 0; i < 600; i++) {
         JsonNode now = json(call(get("/tasks/" + task.get("id").asText())));
         if (!"RUNNING".equals(now.get("state").asText())) {
            assertThat(now.get("state").asText()).as(now.toString()).isEqualTo(endState);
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

   static byte[] clientHello(String serverName) throws Exception {
      // A client-mode engine from the default SSL context, with the server name set as the SNI
      // entry.
      SSLEngine engine = SSLContext.getDefault().createSSLEngine(serverName, 443);
      engine.setUseClientMode(true);
      SSLParameters params = engine.getSSLParameters();
      params.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
      engine.setSSLParameters(params);
      // The buffer holds one TLS packet. Wrapping empty application data in client mode produces
      // the first handshake record, the ClientHello with the SNI extension.
      ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
      engine.wrap(ByteBuffer.allocate(0), out);
      out.flip();
      // Copies only the bytes that wrap wrote, between position and limit after flip.
      byte[] hello = new byte[out.remaining()];
      out.get(hello);
      return hello;
   }

   static String certificate() throws Exception {
      // Reads the keystore at the shipped location, which the setup command created, not a
      // keystore generated for this run.
      java.security.KeyStore ks = java.security.KeyStore.getInstance(SETTINGS.getProperty("keystore.type"));
      try (InputStream in = Files.newInputStream(Paths.get(SETTINGS.getProperty("keystore.location")))) {
         ks.load(in, SETTINGS.getProperty("keystore.password").toCharArray());
      }
      return java.util.Base64.getEncoder().encodeToString(
            ks.getCertificate(SETTINGS.getProperty("keystore.alias")).getEncoded());
   }
}
