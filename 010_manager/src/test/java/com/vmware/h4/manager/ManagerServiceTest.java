/*
 * Boots the manager application once, in process, on a copy of its settings whose folders are
 * redirected into a temporary home and whose schema is created beforehand. It then drives the REST
 * API through MockMvc requests marked as HTTPS, with a fresh root session header fetched before
 * every test. The tests cover login, site and lookup-service setup, licence gating behind a
 * tunnel, mail sent to a local receiver process, syslog events caught on a UDP socket, backup and
 * restore, support bundles, and sign-in by client certificate. The last test instead starts
 * separate tunnel, replicator and manager processes for two sites and talks to them over real
 * HTTPS. The application context, its database and RuntimeConfig are shared by all tests, so any
 * test that changes the tunnel settings switches them back in a finally block.
 */
package com.vmware.h4.manager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelSettings;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.LogbackConfigService;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.util.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The manager service as its start command runs it: the shipped settings file (with this run's
 * folders), InitDatabaseSchema on database h4manager, then Application. Needs the setup command
 * (stubs/appliance/setup.sh): the appliance tool stand-ins, the root password and the manager keystore.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class ManagerServiceTest {
   /**
    * Taken from the environment when H4_ROOT_PASSWORD is set, otherwise the default; the same
    * value is used for this service and for every peer process.
    */
   static final String ROOT_PASSWORD = System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1");
   /**
    * Lookup service address used both for this service and for the peer replicators; its
    * thumbprint is read from vc-inventory.json.
    */
   static final String LS_URL = "https://127.0.0.1:7444/lookupservice/sdk";
   /**
    * Created once per JVM, so files written by one test, such as received mail, are still there
    * for later tests in the same run.
    */
   static final Path HOME;
   /**
    * Chosen in the static block and later passed to the SMTP receiver process and the notification
    * settings.
    */
   static final int SMTP_PORT;
   static Process smtp;

   static {
      try {
         HOME = Files.createTempDirectory("h4manager");
         Properties settings = new Properties();
         // The relative path resolves against the working directory, so the tests expect to run
         // from the module folder.
         try (InputStream in = new FileInputStream("config/application.properties")) {
            settings.load(in);
         }
         // For example, backup.folder becomes HOME/backup, so backups, restores, bundles and rrdb
         // data of this run stay out of the module tree.
         for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
            settings.setProperty(folder + ".folder", HOME.resolve(folder).toString());
         }
         settings.setProperty("dlf.path", HOME.toString());
         // Removing both keys makes the service log through the framework defaults instead of the
         // shipped logback file and the shipped log file path.
         settings.remove("logging.config");
         settings.remove("logging.file.name");
         Path config = Files.createDirectories(HOME.resolve("config"));
         try (OutputStream out = new FileOutputStream(config.resolve("application.properties").toFile())) {
            settings.store(out, null);
         }
         // Both properties name the copy, so the application reads the redirected folders and not
         // the shipped file.
         System.setProperty("h4.config.folder", config.toString());
         System.setProperty("spring.config.location", "file:" + config.resolve("application.properties"));
         // Creates the schema on the database named in the copied settings before the service
         // starts on it.
         InitDatabaseSchema.main(new String[] {config.resolve("application.properties").toString()});
         // the schema tool's own setting; the service runs on the schema as it is
         System.clearProperty("spring.jpa.hibernate.ddl-auto");
         // Port 0 asks the OS for a free port; the socket is closed at once so that the SMTP
         // receiver can bind that port later.
         try (ServerSocket free = new ServerSocket(0)) {
            SMTP_PORT = free.getLocalPort();
         }
      } catch (Exception e) {
         // A failure here stops the class from loading, so every test in it errors.
         throw new ExceptionInInitializerError(e);
      }
   }

   /** The service answers plain http with a redirect to https. */
   static final RequestPostProcessor HTTPS = request -> {
      // MockMvc requests are plain by default; marking them secure keeps the service from
      // answering with its redirect.
      request.setScheme("https");
      request.setSecure(true);
      return request;
   };

   @Autowired
   MockMvc mvc;

   @Autowired
   ObjectMapper mapper;

   @Autowired
   RuntimeConfig runtimeConfig;

   @Autowired
   PeerRepo peerRepo;

   @Autowired
   LogbackConfigService logbackConfigService;

   @Autowired
   HashUtil hashUtil;

   @Autowired
   @Qualifier("clientCert")
   X509Certificate serviceCert;

   /**
    * Session header from the most recent root login, renewed before each test.
    */
   String auth;

   @BeforeEach
   void login() throws Exception {
      // Logs in with the operating-system root account; a status other than 200 fails the test
      // with the response body as its message.
      MockHttpServletResponse response = login("localOsCredentials", "root", ROOT_PASSWORD);
      assertThat(response.getStatus()).as(response.getContentAsString()).isEqualTo(200);
      auth = response.getHeader("X-VCAV-Auth");
      // tasks are looked up on the local site, so the service needs one
      if (!runtimeConfig.isLocalSiteConfigured()) {
         configureSite();
      }
   }

   /**
    * Covers runs where the mail test never reached its own finally block; destroying a process
    * that has already exited has no effect.
    */
   @AfterAll
   static void stopSmtp() {
      if (smtp != null) {
         smtp.destroy();
      }
   }

   /**
    * Returns the raw response so that callers can check refused logins as well as the session
    * header.
    */
   MockHttpServletResponse login(String type, String user, String password) throws Exception {
      return mvc.perform(post("/sessions").with(HTTPS).contentType(MediaType.APPLICATION_JSON)
            .content(mapper.createObjectNode().put("type", type).put("username", user)
                  .put("password", password).toString()))
            .andReturn().getResponse();
   }

   /**
    * Every call carries the HTTPS marking and the current root session.
    */
   MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
      return mvc.perform(request.with(HTTPS).header("X-VCAV-Auth", auth)).andReturn().getResponse();
   }

   /**
    * A String body is sent as it is, so hand-written JSON keeps its exact form; any other object,
    * such as an ObjectNode, is serialized by the mapper.
    */
   MockHttpServletResponse call(MockHttpServletRequestBuilder request, Object body) throws Exception {
      return call(request.contentType(MediaType.APPLICATION_JSON)
            .content(body instanceof String ? (String) body : mapper.writeValueAsString(body)));
   }

   JsonNode json(MockHttpServletResponse response) throws Exception {
      return mapper.readTree(response.getContentAsString());
   }

   /** The task once it has left RUNNING. */
   JsonNode finished(JsonNode task) throws Exception {
      // Polls at most 300 times at 100 ms, about 30 seconds. After that it returns the last state
      // it read, even RUNNING, so the caller's state assertion reports the timeout.
      for (int i = 0; i < 300 && "RUNNING".equals(task.get("state").asText()); i++) {
         Thread.sleep(100);
         task = json(call(get("/tasks/" + task.get("id").asText())));
      }
      return task;
   }

   /**
    * Posting the name that is already configured is expected to answer 200 again, while a
    * different name answers SiteAlreadyConfigured; the login step and the site test rely on this.
    */
   String configureSite() throws Exception {
      MockHttpServletResponse site = call(post("/config/site"), mapper.createObjectNode().put("site", "manager-test"));
      assertThat(site.getStatus()).as(site.getContentAsString()).isEqualTo(200);
      return json(site).get("site").asText();
   }

   /** As the service runs behind a tunnel (tunnel.url in its settings). */
   void behindTunnel(boolean on) {
      runtimeConfig.tunnelSettings(new TunnelSettings(null, null, on
            ? List.of(new TunnelApiEndpoint("tunnel", "https://127.0.0.1:8047", null)) : List.of()));
   }

   @Test
   void rootLogsInAndAWrongPasswordIsRefused() throws Exception {
      assertThat(auth).isNotBlank();
      JsonNode session = json(call(get("/sessions")));
      assertThat(session.get("user").asText()).isEqualTo("root");
      assertThat(session.get("roles").toString()).contains("ADMINISTRATORS");
      // A refused login must neither answer 200 nor hand out a session header.
      MockHttpServletResponse refused = login("localOsCredentials", "root", ROOT_PASSWORD + "-wrong");
      assertThat(refused.getStatus()).isEqualTo(401);
      assertThat(refused.getHeader("X-VCAV-Auth")).isNull();
      // A request without a session header is refused with 401.
      assertThat(mvc.perform(get("/diagnostics/about").with(HTTPS)).andReturn().getResponse().getStatus()).isEqualTo(401);
   }

   @Test
   void about() throws Exception {
      JsonNode about = json(call(get("/diagnostics/about")));
      assertThat(about.get("serviceType").asText()).isEqualTo("MANAGER");
      assertThat(about.get("instanceId").asText()).isEqualTo(runtimeConfig.instanceUuid().toString());
   }

   @Test
   void siteLookupServiceAndSsoLogin() throws Exception {
      assertThat(configureSite()).isEqualTo("manager-test");
      assertThat(json(call(get("/config"))).get("site").asText()).isEqualTo("manager-test");
      MockHttpServletResponse otherSite = call(post("/config/site"), mapper.createObjectNode().put("site", "other"));
      assertThat(json(otherSite).get("code").asText()).isEqualTo("SiteAlreadyConfigured");

      // Read from the same resource as lsThumbprint.
      String thumbprint = mapper.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText();
      // Swapping one hex pair gives a thumbprint the lookup service's certificate must not match,
      // so the service has to refuse to store it.
      MockHttpServletResponse wrong = call(post("/config/lookup-service"),
            mapper.createObjectNode().put("url", LS_URL).put("thumbprint", thumbprint.replace("3D", "3E")));
      assertThat(wrong.getStatus()).as(wrong.getContentAsString()).isGreaterThanOrEqualTo(400);
      MockHttpServletResponse ls = call(post("/config/lookup-service"),
            mapper.createObjectNode().put("url", LS_URL).put("thumbprint", thumbprint));
      assertThat(ls.getStatus()).as(ls.getContentAsString()).isEqualTo(200);
      assertThat(json(call(get("/config"))).get("lsUrl").asText()).isEqualTo(LS_URL);

      // SSO login depends on the lookup service stored just above.
      MockHttpServletResponse sso = login("ssoCredentials", "administrator@vsphere.local", "Passw0rd!");
      assertThat(sso.getStatus()).as(sso.getContentAsString()).isEqualTo(200);
      assertThat(json(sso).get("roles").toString()).contains("ADMINISTRATORS");
      assertThat(login("ssoCredentials", "administrator@vsphere.local", "wrong").getStatus()).isEqualTo(401);
   }

   @Test
   void endpointsAndAllowedVcenters() throws Exception {
      // The configured endpoints are sent back whole with only the public API port changed, so
      // every other field keeps its value.
      JsonNode endpoints = json(call(get("/config/endpoints")));
      assertThat(endpoints.at("/configured/mgmtAddress").asText()).isEqualTo("127.0.0.1");
      JsonNode configured = endpoints.get("configured");
      ((ObjectNode) configured).put("apiPublicPort", 8441);
      MockHttpServletResponse updated = call(post("/config/endpoints"), configured);
      assertThat(updated.getStatus()).as(updated.getContentAsString()).isEqualTo(200);
      assertThat(json(updated).at("/configured/apiPublicPort").asInt()).isEqualTo(8441);

      // the allowed vCenters go to the paired replicators of the site: none yet
      MockHttpServletResponse allowed = call(post("/config/allowed-vcenters"),
            "{\"allowedVcenters\":[\"5e8ca4a4-5b4f-4b5d-9d3e-2f3a1a6c7b10\"]}");
      assertThat(json(allowed).get("code").asText()).isEqualTo("ConfigurationInProgress");
   }

   @Test
   void theLicenceCheckerRefusesKeysAndGuardedCallsAnswerNotLicensed() throws Exception {
      // A key of the right shape that the licence checker refuses answers 400 with
      // FailedToValidateLicense, and the service stays unlicensed.
      MockHttpServletResponse key = call(post("/license"), mapper.createObjectNode().put("key", "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"));
      assertThat(key.getStatus()).isEqualTo(400);
      assertThat(json(key).get("code").asText()).isEqualTo("FailedToValidateLicense");
      assertThat(json(call(get("/license"))).get("isLicensed").asBoolean()).isFalse();

      behindTunnel(true);
      try {
         // Behind a tunnel and without a licence, the site is reported as not allowed, and both
         // site and lookup-service setup answer ServiceNotLicensed; without the tunnel the same
         // calls succeed in the other tests.
         assertThat(json(call(get("/config/site-allowed"))).get("isAllowed").asBoolean()).isFalse();
         for (MockHttpServletRequestBuilder guarded : new MockHttpServletRequestBuilder[] {
               post("/config/site").contentType(MediaType.APPLICATION_JSON).content("{\"site\":\"manager-test\"}"),
               post("/config/lookup-service").contentType(MediaType.APPLICATION_JSON)
                     .content("{\"url\":\"" + LS_URL + "\",\"thumbprint\":\"AA\"}")}) {
            assertThat(json(call(guarded)).get("code").asText()).isEqualTo("ServiceNotLicensed");
         }
      } finally {
         behindTunnel(false);
      }
   }

   @Test
   void telemetrySettings() throws Exception {
      // Each value is written and then read back; the loop ends with telemetry disabled.
      for (boolean enabled : new boolean[] {true, false}) {
         MockHttpServletResponse set = call(post("/config/telemetry"), mapper.createObjectNode().put("enabled", enabled));
         assertThat(set.getStatus()).as(set.getContentAsString()).isEqualTo(200);
         assertThat(json(call(get("/config/telemetry"))).get("enabled").asBoolean()).isEqualTo(enabled);
      }
   }

   @Test
   void notificationSettingsAndATestEmail() throws Exception {
      // Without a tunnel the provider settings answer 400.
      assertThat(call(get("/config/notifications/provider")).getStatus()).as("needs a tunnel").isEqualTo(400);
      Path mail = Files.createDirectories(HOME.resolve("mail"));
      // The receiver gets the port and the folder to write mail into; inheritIO sends its output
      // to the test output.
      smtp = new ProcessBuilder("python3", "../stubs/appliance/smtp-receiver.py", "" + SMTP_PORT, mail.toString())
            .inheritIO().start();
      // Waits at most 100 × 100 ms for the port to accept connections and carries on either way;
      // the PATCH and the test email then fail if the receiver never starts.
      for (int i = 0; i < 100 && !listening(SMTP_PORT); i++) {
         Thread.sleep(100);
      }
      behindTunnel(true);
      try {
         // No authentication and secure mode NONE, since the receiver speaks plain SMTP on
         // loopback.
         String settings = "{\"emailSettings\":{\"smtpServerAuthNeeded\":false,\"isSmtpServerConfigured\":true,"
               + "\"smtpServerSettings\":{\"host\":\"127.0.0.1\",\"port\":" + SMTP_PORT + ",\"isUseAuthentication\":false,"
               + "\"smtpSecureMode\":\"NONE\"},\"fromEmailAddress\":\"manager@test.local\",\"defaultSubjectPrefix\":\"[test]\","
               + "\"alertEmailTo\":[\"admin@test.local\"]}}";
         MockHttpServletResponse updated = call(patch("/config/notifications/provider"), settings);
         assertThat(updated.getStatus()).as(updated.getContentAsString()).isEqualTo(200);
         assertThat(json(call(get("/config/notifications/provider"))).at("/emailSettings/smtpServerSettings/port").asInt())
               .isEqualTo(SMTP_PORT);
         JsonNode task = json(call(post("/config/notifications/provider/test-email"), "{\"toEmailAddress\":\"admin@test.local\"}"));
         assertThat(finished(task).get("state").asText()).as(task.toString()).isEqualTo("SUCCEEDED");
         // Exactly one file is expected, which holds because this test runs once per JVM against
         // the per-run HOME/mail folder.
         List<Path> received = Files.list(mail).collect(Collectors.toList());
         assertThat(received).hasSize(1);
         // The subject carries the configured prefix followed by the site name in brackets.
         assertThat(Files.readString(received.get(0))).contains("<admin@test.local>", "Subject: [test] [manager-test]");
      } finally {
         behindTunnel(false);
         smtp.destroy();
         // Waits at most 10 seconds for the receiver to exit so that its port is released.
         smtp.waitFor(10, TimeUnit.SECONDS);
      }
   }

   /** Behind a tunnel, events go to the syslog server of the notification settings, read back from logback.xml. */
   @Test
   void eventsReachTheSyslogServerOfTheNotificationSettings() throws Exception {
      // The service rewrites this module file when syslog settings change, so its original bytes
      // are saved here and written back in the finally block.
      Path logback = Paths.get("config/logback.xml");
      byte[] shipped = Files.readAllBytes(logback);
      behindTunnel(true);
      // A UDP socket on a free loopback port plays the syslog server.
      try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
         MockHttpServletResponse updated = call(patch("/config/notifications/provider"), "{\"syslogServerAddress\":\"127.0.0.1\","
               + "\"syslogServerPort\":" + syslog.getLocalPort() + ",\"systemManagementDestination\":{\"syslogEnabled\":true}}");
         assertThat(updated.getStatus()).as(updated.getContentAsString()).isEqualTo(200);
         // Each receive gives up after 10 seconds by throwing, which fails the test instead of
         // hanging.
         syslog.setSoTimeout(10000);
         String event = "";
         // Other events may arrive first; they are skipped until one names the update operation.
         while (!event.contains("[updateProviderNotificationConfig]")) {
            // 65536 bytes holds any UDP payload, so no event is cut off.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            syslog.receive(packet);
            event = new String(packet.getData(), 0, packet.getLength());
         }
         // Checks that the port the service read back from logback.xml is the socket's port.
         assertThat(logbackConfigService.getSyslogServerEndpoint().port).isEqualTo(syslog.getLocalPort());
      } finally {
         behindTunnel(false);
         Files.write(logback, shipped);
      }
   }

   /**
    * True as soon as a TCP connection to the port succeeds; any failure counts as not listening.
    */
   static boolean listening(int port) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   @Test
   void backupIsListedDownloadedAndRestored() throws Exception {
      // The backup task's workflowInfo.resourceId is the backup's id, which is then listed and
      // downloaded.
      JsonNode task = finished(json(call(post("/backups"), "{\"password\":\"Backup-passw0rd!\"}")));
      assertThat(task.get("state").asText()).as(task.toString()).isEqualTo("SUCCEEDED");
      String id = task.at("/workflowInfo/resourceId").asText();
      assertThat(json(call(get("/backups"))).findValuesAsText("id")).contains(id);
      byte[] archive = call(get("/backups/" + id)).getContentAsByteArray();
      assertThat(archive.length).isGreaterThan(0);

      // The restored database is the one of the moment the backup was taken: it knows neither the
      // backup's own record nor the restore task.
      String restore = json(call(restore(archive, "Backup-passw0rd!"))).get("id").asText();
      // Polls at most 300 × 100 ms. Because the restored database predates the restore task, the
      // task lookup turning 404 marks the point where the restore has replaced the data.
      for (int i = 0; i < 300 && call(get("/tasks/" + restore)).getStatus() != 404; i++) {
         Thread.sleep(100);
      }
      assertThat(json(call(get("/backups"))).findValuesAsText("id")).doesNotContain(id);
   }

   /**
    * The archive password travels in the Secret header and the raw archive is the octet-stream
    * body.
    */
   MockHttpServletRequestBuilder restore(byte[] archive, String password) {
      return post("/backups/restore").header("Secret", password)
            .contentType(MediaType.APPLICATION_OCTET_STREAM).content(archive);
   }

   @Test
   void supportBundleIsListedAsTaskAndBundle() throws Exception {
      JsonNode task = finished(json(call(post("/diagnostics/bundles"), "{}")));
      assertThat(task.get("state").asText()).as(task.toString()).isEqualTo("SUCCEEDED");
      assertThat(json(call(get("/diagnostics/bundles"))).findValuesAsText("id"))
            .contains(task.at("/workflowInfo/resourceId").asText());
      // Unlike the health check, the bundle task appears in the public task list.
      assertThat(json(call(get("/tasks"))).get("items").findValuesAsText("id")).contains(task.get("id").asText());
      // the bundle quota is kept across runs: remove the bundle again
      finished(json(call(delete("/diagnostics/bundles/" + task.at("/workflowInfo/resourceId").asText()))));
   }

   @Test
   void healthRunsAsAPrivateTask() throws Exception {
      MockHttpServletResponse started = call(post("/diagnostics/health"));
      // 202 means the check was accepted and runs as a task; its result carries this service's
      // instance id.
      assertThat(started.getStatus()).as(started.getContentAsString()).isEqualTo(202);
      JsonNode task = finished(json(started));
      assertThat(task.get("state").asText()).as(task.toString()).isEqualTo("SUCCEEDED");
      assertThat(task.at("/result/instanceId").asText()).isEqualTo(runtimeConfig.instanceUuid().toString());
      // The health task can be fetched by id but is not in /tasks.
      assertThat(json(call(get("/tasks"))).get("items").findValuesAsText("id")).doesNotContain(task.get("id").asText());
   }

   @Test
   void applianceSettings() throws Exception {
      // Each of these reads only has to answer 200; their content is not checked.
      for (String path : new String[] {"/os/ntp", "/os/sshd", "/config/network/hostname", "/config/root-password-expired"}) {
         MockHttpServletResponse response = call(get(path));
         assertThat(response.getStatus()).as(path + ": " + response.getContentAsString()).isEqualTo(200);
      }
      // The certificate endpoint must return the DER encoding of the clientCert bean,
      // Base64-encoded.
      assertThat(json(call(get("/config/certificate"))).get("encoded").asText())
            .isEqualTo(Base64.getEncoder().encodeToString(serviceCert.getEncoded()));
   }

   /** A client certificate of no party the service knows: the virtualization manager stand-in's. */
   X509Certificate clientCert() throws Exception {
      // Reads the Base64 DER at /vc/sslTrust/0 of vc-inventory.json and parses it as an X.509
      // certificate.
      String der = mapper.readTree(getClass().getResource("/vc-inventory.json")).at("/vc/sslTrust/0").asText();
      return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(der)));
   }

   /**
    * The certificate is read once, and each request gets it under the servlet attribute where
    * containers put a TLS client chain, so MockMvc requests look as if they came over mutual TLS.
    */
   RequestPostProcessor certificate() throws Exception {
      X509Certificate cert = clientCert();
      return request -> {
         request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] {cert});
         return request;
      };
   }

   @Test
   void registeredApiClientCertificateSignsInAsAdministrator() throws Exception {
      // Registers the certificate under client id automation with the root session.
      String cert = Base64.getEncoder().encodeToString(clientCert().getEncoded());
      MockHttpServletResponse registered = call(post("/api-client-auth"),
            mapper.createObjectNode().put("clientId", "automation").put("clientCert", cert));
      assertThat(registered.getStatus()).as(registered.getContentAsString()).isEqualTo(200);
      assertThat(json(call(get("/api-client-auth"))).findValuesAsText("id")).contains("automation");
      try {
         // This request carries only the certificate and no session header, so the session it
         // returns comes from the registration.
         JsonNode session = json(mvc.perform(get("/sessions").with(HTTPS).with(certificate())).andReturn().getResponse());
         assertThat(session.get("user").asText()).isEqualTo("automation");
         assertThat(session.get("roles").toString()).contains("ADMINISTRATORS");
      } finally {
         // Removal must answer 204; it runs in the finally block so a failed check leaves no
         // registration for later tests.
         assertThat(call(delete("/api-client-auth/automation")).getStatus()).isEqualTo(204);
      }
      // Once the registration is removed, the same certificate is refused with 401.
      assertThat(mvc.perform(get("/sessions").with(HTTPS).with(certificate())).andReturn().getResponse().getStatus())
            .isEqualTo(401);
   }

   @Test
   void aPeerSiteCertificateSignsInAsManagerAndAnUnknownOneNot() throws Exception {
      UUID peer = UUID.randomUUID();
      // The peer is recognised by the SHA-256 of the certificate's DER encoding, the same bytes
      // certificate() presents.
      peerRepo.addOnprem(peer, "peer-" + peer, "https://127.0.0.1:18044", hashUtil.sha256(clientCert().getEncoded()), "", null);
      try {
         MockHttpServletResponse session = mvc.perform(get("/sessions").with(HTTPS).with(certificate())).andReturn().getResponse();
         assertThat(session.getStatus()).as(session.getContentAsString()).isEqualTo(200);
         // A peer signs in with role MANAGER and never ADMINISTRATORS.
         assertThat(json(session).get("roles").toString()).contains("MANAGER").doesNotContain("ADMINISTRATORS");
         // the peer's manager reads the configuration when it cross-pairs replicators; the rest stays admin-only
         assertThat(mvc.perform(get("/config").with(HTTPS).with(certificate())).andReturn().getResponse().getStatus())
               .isEqualTo(200);
         for (MockHttpServletRequestBuilder adminOnly : new MockHttpServletRequestBuilder[] {
               post("/config/site").contentType(MediaType.APPLICATION_JSON).content("{\"site\":\"peer\"}"),
               post("/backups").contentType(MediaType.APPLICATION_JSON).content("{}"),
               get("/api-client-auth"), post("/license").contentType(MediaType.APPLICATION_JSON).content("{}")}) {
            // 403 rather than 401: the peer is known but lacks the administrator role.
            assertThat(mvc.perform(adminOnly.with(HTTPS).with(certificate())).andReturn().getResponse().getStatus())
                  .isEqualTo(403);
         }
      } finally {
         // Removing the peer turns the same certificate back into an unknown one, answered with
         // 401.
         peerRepo.remove(peer);
      }
      assertThat(mvc.perform(get("/config").with(HTTPS).with(certificate())).andReturn().getResponse().getStatus())
            .isEqualTo(401);
   }

   /** A site of the peer test: its manager (PeerManagerMain), tunnel (015's jar, at an address of its own) and replicator. */
   static class PeerSite {
      final String site;
      final String address;
      final int base;
      final Path home;
      /**
       * Written as the manager's instance.uuid in its settings.
       */
      final String uuid = UUID.randomUUID().toString();
      Process manager;
      /**
       * Root session on this site's manager, set once it answers.
       */
      String session;

      PeerSite(String site, String address, int base) throws Exception {
         this.site = site;
         this.address = address;
         this.base = base;
         this.home = Files.createTempDirectory("h4peer-" + site);
      }

      String manager() {
         return "https://127.0.0.1:" + (base + 44);
      }

      String tunnel() {
         return "https://" + address + ":" + (base + 47);
      }

      String data() {
         return "https://" + address + ":" + (base + 48);
      }

      String replicator() {
         return "https://127.0.0.1:" + (base + 43);
      }
   }

   /**
    * Its trust manager checks nothing, so the self-signed certificates made with keytool in this
    * test are accepted.
    */
   static final HttpClient TRUSTING = trustingClient();
   /**
    * Every process started for the peer test is added here; the peer test destroys them all in its
    * finally block.
    */
   static final List<Process> PEER_PROCESSES = new ArrayList<>();

   static HttpClient trustingClient() {
      try {
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
         }}, null);
         return HttpClient.newBuilder().sslContext(ssl).build();
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * Extra headers come as name and value pairs, for example "Secret", ROOT_PASSWORD. A null body
    * sends none; any other body is sent as its toString, so both String and ObjectNode work.
    */
   static HttpResponse<String> send(String url, String method, String auth, Object body, String... headers) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
            .header("Accept", "application/vnd.vmware.h4-v4.7+json").method(method, body == null
                  ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
      if (auth != null) {
         request.header("X-VCAV-Auth", auth);
      }
      for (int i = 0; i < headers.length; i += 2) {
         request.header(headers[i], headers[i + 1]);
      }
      return TRUSTING.send(request.build(), HttpResponse.BodyHandlers.ofString());
   }

   /** The root session of a service, once it answers. */
   static String root(String base) throws Exception {
      // Only an IOException, such as a refused connection while the service starts, is retried,
      // every 500 ms for at most 360 tries, about 3 minutes. Any answer other than 200 fails at
      // once.
      for (int i = 0; ; i++) {
         try {
            HttpResponse<String> login = send(base + "/sessions", "POST", null, "{\"type\":\"localOsCredentials\","
                  + "\"username\":\"root\",\"password\":\"" + ROOT_PASSWORD + "\"}");
            assertThat(login.statusCode()).as(login.body()).isEqualTo(200);
            return login.headers().firstValue("X-VCAV-Auth").orElseThrow();
         } catch (IOException notYet) {
            assertThat(i).as(base + " does not answer").isLessThan(360);
            Thread.sleep(500);
         }
      }
   }

   JsonNode ok(HttpResponse<String> response) throws Exception {
      // Any status below 300 passes; otherwise the body becomes the failure message.
      assertThat(response.statusCode()).as(response.body()).isLessThan(300);
      return mapper.readTree(response.body());
   }

   /** The manager's task once it has left RUNNING. */
   JsonNode task(PeerSite site, HttpResponse<String> started) throws Exception {
      JsonNode task = ok(started);
      // Polls every 200 ms for at most 300 tries, about 60 seconds, through the site's own manager
      // and session; the last state read is returned.
      for (int i = 0; i < 300 && "RUNNING".equals(task.get("state").asText()); i++) {
         Thread.sleep(200);
         task = ok(send(site.manager() + "/tasks/" + task.get("id").asText(), "GET", site.session, null));
      }
      return task;
   }

   List<String> listed(PeerSite site, String path, String field) throws Exception {
      // findValuesAsText collects the field at any depth of the JSON, not only in top-level items.
      return ok(send(site.manager() + path, "GET", site.session, null)).findValuesAsText(field);
   }

   static Process start(Path dir, String output, String... command) throws IOException {
      // Standard error is merged into standard output, which is written to the named file in dir,
      // where awaitOutput reads it.
      Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve(output).toFile()).start();
      PEER_PROCESSES.add(process);
      return process;
   }

   static String java() {
      // The peer processes run on the same JDK as the test.
      return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   }

   /** A shipped settings file in DIR/config with these settings set (and their folders made). */
   static void settings(Path dir, String shipped, String... pairs) throws IOException {
      // Pairs are name and value. For example, "backup.folder", "/x/backup" is set and /x/backup
      // is created; the result is always written to dir/config/application.properties.
      Properties settings = new Properties();
      try (InputStream in = new FileInputStream(shipped)) {
         settings.load(in);
      }
      for (int i = 0; i < pairs.length; i += 2) {
         settings.setProperty(pairs[i], pairs[i + 1]);
         if (pairs[i].endsWith(".folder")) {
            Files.createDirectories(Paths.get(pairs[i + 1]));
         }
      }
      try (OutputStream out = new FileOutputStream(Files.createDirectories(dir.resolve("config")).resolve("application.properties").toFile())) {
         settings.store(out, null);
      }
   }

   static X509Certificate keystoreCertificate(Path keystore, String alias, String password) throws Exception {
      // Returns null when the alias is absent, as KeyStore.getCertificate does.
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keystore)) {
         store.load(in, password.toCharArray());
      }
      return (X509Certificate) store.getCertificate(alias);
   }

   static void keystore(Path dir, String alias, String password, String address) throws Exception {
      assertThat(start(dir, "keytool.out", Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-noprompt", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=IP:" + address, "-storetype", "PKCS12", "-keystore", dir.resolve("keystore.p12").toString(),
            "-storepass", password, "-keypass", password).waitFor()).isZero();
   }

   static void fresh(String database) throws Exception {
      // Connects to the maintenance database of the local PostgreSQL as user postgres. Dropping
      // and recreating the database gives every run an empty one. The name is pasted into the SQL,
      // so it must be a plain identifier.
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
   }

   static void awaitOutput(Process process, Path file, String text) throws Exception {
      // Rereads the whole file every 500 ms and fails once the process has exited or after 480
      // tries, about 4 minutes.
      for (int i = 0; !Files.readString(file).contains(text); i++) {
         assertThat(process.isAlive() && i < 480).as(text + " not seen, see " + file).isTrue();
         Thread.sleep(500);
      }
   }

   /** Tunnel, replicator and manager of a site, the site configured behind the licence check; then joined. */
   void startPeerSite(PeerSite s, String peerUrl, String peerThumbprint) throws Exception {
      // Hyphens would break the unquoted database names, so peer-a becomes peer_a.
      String db = s.site.replace('-', '_');
      Path tunnel = Files.createDirectories(s.home.resolve("tunnel"));
      fresh("h4tunnel_" + db);
      keystore(tunnel, "tunnel", "h4-tunnel-keystore", s.address);
      String tunnelUuid = UUID.randomUUID().toString();
      // Tunnel ports for base 28000: http 28087, https 28047, api 28442, and tunnel endpoint and
      // tnexus listen both on 28048, the site's data port.
      settings(tunnel, "../015_tunnel/settings/application.properties", "instance.uuid", tunnelUuid,
            "spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/h4tunnel_" + db, "server.address", s.address,
            "https.endpoint.address", s.address, "tunnel.endpoint.address", s.address, "http.endpoint.port", "" + (s.base + 87),
            "https.endpoint.port", "" + (s.base + 47), "api.port", "" + (s.base + 442), "tunnel.endpoint.port", "" + (s.base + 48),
            "tnexus.listen.port", "" + (s.base + 48), "tnexus.db.folder", tunnel.resolve("db").toString(),
            "keystore.location", tunnel.resolve("keystore.p12").toString(), "backup.folder", tunnel.resolve("backup").toString(),
            "restore.folder", tunnel.resolve("restore").toString(), "diagnostics.bundle.folder", tunnel.resolve("support").toString(),
            "logging.file.name", tunnel.resolve("tunnel.log").toString());
      String tunnelJar = Paths.get("../015_tunnel/target/015_tunnel-1.0.0.jar").toAbsolutePath().normalize().toString();
      // The tunnel's schema tool runs from its jar and must exit with 0 before the tunnel itself
      // starts.
      assertThat(start(tunnel, "init.out", java(), "-Dloader.main=com.vmware.h4.tunnel.InitDatabaseSchema", "-jar", tunnelJar,
            "config/application.properties").waitFor()).isZero();
      start(tunnel, "tunnel.out", java(), "-Xmx400m", "-jar", tunnelJar);

      Path replicator = Files.createDirectories(s.home.resolve("replicator"));
      fresh("h4replicator_" + db);
      // Replicator ports for base 28000: http 28083, https 28043, api 28440.
      settings(replicator, "../012_replicator/config/application.properties", "instance.uuid", UUID.randomUUID().toString(),
            "spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/h4replicator_" + db, "http.endpoint.port", "" + (s.base + 83),
            "https.endpoint.port", "" + (s.base + 43), "api.port", "" + (s.base + 440));
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", replicator.toString())
            .redirectErrorStream(true).redirectOutput(replicator.resolve("replicator.out").toFile());
      // The JVM reads JAVA_TOOL_OPTIONS at start, so the heap cap reaches the replicator started
      // by the script.
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx400m");
      PEER_PROCESSES.add(run.start());

      // the manager's certificate registered on its tunnel, whose address and certificate its settings name
      Path manager = Files.createDirectories(s.home.resolve("manager"));
      keystore(manager, "manager", "h4-manager-keystore", "127.0.0.1");
      String cert = Base64.getEncoder().encodeToString(keystoreCertificate(manager.resolve("keystore.p12"), "manager",
            "h4-manager-keystore").getEncoded());
      // The session is discarded; the call only waits until the tunnel answers.
      root(s.tunnel());
      // The manager's certificate is registered on the tunnel before the manager starts, using the
      // root password in the Secret header instead of a session.
      ok(send(s.tunnel() + "/api-client-auth", "POST", null, mapper.createObjectNode().put("clientId", s.site)
            .put("clientCert", cert), "Secret", ROOT_PASSWORD));
      fresh("h4manager_" + db);
      Files.createDirectories(manager.resolve("config"));
      // Copied because logging.config below points at this copy.
      Files.copy(Paths.get("config/logback.xml"), manager.resolve("config/logback.xml"));
      // Manager ports for base 28000: http 28084, https 28044, api 28441.
      settings(manager, "config/application.properties", "instance.uuid", s.uuid,
            "spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/h4manager_" + db, "http.endpoint.port", "" + (s.base + 84),
            "https.endpoint.port", "" + (s.base + 44), "api.port", "" + (s.base + 441), "keystore.location",
            manager.resolve("keystore.p12").toString(), "dlf.path", manager.toString(), "backup.folder", manager.resolve("backup").toString(),
            "restore.folder", manager.resolve("restore").toString(), "diagnostics.bundle.folder", manager.resolve("support").toString(),
            "rrdb.folder", manager.resolve("rrdb").toString(), "logging.config", manager.resolve("config/logback.xml").toString(),
            "logging.file.name", manager.resolve("manager.log").toString(), "site.auto.repair.delay", "3000",
            // the lookup service as POST /config/lookup-service stores it, read at start
            "ls.thumbprint", "SHA-256:" + lsThumbprint(), "ls.ver", "2.0",
            "tunnel.id", tunnelUuid, "tunnel.url", s.tunnel(), "tunnel.certificate", Base64.getEncoder().encodeToString(
                  keystoreCertificate(tunnel.resolve("keystore.p12"), "tunnel", "h4-tunnel-keystore").getEncoded()));
      // The manager runs from the test's own class path, which holds InitDatabaseSchema and
      // PeerManagerMain.
      String classPath = System.getProperty("java.class.path");
      assertThat(start(manager, "init.out", java(), "-cp", classPath, InitDatabaseSchema.class.getName(),
            "config/application.properties").waitFor()).isZero();
      List<String> command = new ArrayList<>(List.of(java(), "-Xmx500m", "-Dpeer.site=" + s.site, "-cp", classPath));
      // Only a site started with a peer URL receives the peer address and thumbprint as system
      // properties.
      if (peerUrl != null) {
         command.addAll(List.of("-Dpeer.url=" + peerUrl, "-Dpeer.thumbprint=" + peerThumbprint));
      }
      command.add(PeerManagerMain.class.getName());
      s.manager = start(manager, "manager.out", command.toArray(new String[0]));
   }

   String lsThumbprint() throws Exception {
      return mapper.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText();
   }

   static String sha256(X509Certificate cert) throws Exception {
      // Colon-separated uppercase hex of the SHA-256 of the DER encoding; for example, bytes 0x0A
      // and 0xFF give "0A:FF", so 32 bytes give 95 characters.
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
         sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      return sb.toString();
   }

   /**
    * Two managers, each behind a tunnel of its own with a replicator of its site, pair with each other (/sites): the
    * second asks first and is told to finish at the first, which pairs from behind its licence check (PeerManagerMain).
    * Each then lists the other's site and replicator; a peer's replicator removed on either side comes back with the
    * replicator sync, which reads the peer's configuration with its certificate; unpairing on one side drops the
    * peer's replicators on both.
    */
   @Test
   void peerManagersPairSyncEachOthersReplicatorsAndUnpair() throws Exception {
      // Separate loopback addresses and bases 100 apart keep the two sites' tunnels and ports from
      // colliding.
      PeerSite a = new PeerSite("peer-a", "127.0.0.2", 28000);
      PeerSite b = new PeerSite("peer-b", "127.0.0.3", 28100);
      try {
         // b starts first without a peer; a then starts with b's data address and b's manager
         // thumbprint.
         startPeerSite(b, null, null);
         X509Certificate bCert = keystoreCertificate(b.home.resolve("manager/keystore.p12"), "manager", "h4-manager-keystore");
         startPeerSite(a, b.data(), sha256(bCert));
         Map<PeerSite, String> replicators = new HashMap<>();
         String lookupService = mapper.createObjectNode().put("url", LS_URL).put("thumbprint", lsThumbprint()).toString();
         for (PeerSite s : List.of(a, b)) {
            // Each manager prints "site configured" once its site is set up; only then is its root
            // session taken.
            awaitOutput(s.manager, s.home.resolve("manager/manager.out"), "site configured");
            s.session = root(s.manager());
            // Each replicator is given the lookup service using a root session of its own.
            ok(send(s.replicator() + "/config/lookup-service", "POST", root(s.replicator()), lookupService));
            ObjectNode pair = mapper.createObjectNode().put("owner", "*").put("site", s.site).put("description", s.site);
            // The thumbprint is the SHA-256 of the certificate in the replicator's replicator.p12.
            pair.putObject("details").put("apiUrl", s.replicator()).put("apiThumbprint", sha256(keystoreCertificate(
                        s.home.resolve("replicator/config/replicator.p12"), "h4replicator", "h4replicator")))
                  .put("rootPassword", ROOT_PASSWORD).put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!");
            // Each site's own replicator id is kept for the sync and unpair checks below.
            replicators.put(s, ok(send(s.manager() + "/replicators", "POST", s.session, pair)).get("id").asText());
            ok(send(s.manager() + "/config/tunnel", "POST", s.session, mapper.createObjectNode()
                  .put("tunnelAddress", s.address).put("tunnelPort", s.base + 48)));
            // the site's public API address is its tunnel's, where the peer's tunnel sends this site's server names
            ObjectNode endpoints = (ObjectNode) ok(send(s.manager() + "/config/endpoints", "GET", s.session, null)).get("configured");
            // The public API address and port are set to the site's tunnel data endpoint.
            ok(send(s.manager() + "/config/endpoints", "POST", s.session, endpoints.put("apiPublicAddress", s.address)
                  .put("apiPublicPort", s.base + 48)));
         }

         X509Certificate aCert = keystoreCertificate(a.home.resolve("manager/keystore.p12"), "manager", "h4-manager-keystore");
         // b asks to pair with a's data address; the task must carry the code RemotePairRequired
         // somewhere in its JSON.
         JsonNode asked = task(b, send(b.manager() + "/sites", "POST", b.session, mapper.createObjectNode()
               .put("apiUrl", a.data()).put("apiThumbprint", sha256(aCert)).put("description", "")));
         assertThat(asked.findValuesAsText("code")).as(asked.toString()).contains("RemotePairRequired");
         // A newline goes to the standard input of a's manager, and the test then waits for
         // "paired peer-b" in its output; flush pushes the byte through the process pipe's buffer.
         a.manager.getOutputStream().write('\n');
         a.manager.getOutputStream().flush();
         awaitOutput(a.manager, a.home.resolve("manager/manager.out"), "paired peer-b");
         assertThat(listed(a, "/sites", "site")).contains("peer-b");
         assertThat(listed(b, "/sites", "site")).contains("peer-a");

         // In turn, each side deletes the other's replicator, checks that it is gone, then polls
         // every 500 ms for at most 120 tries until the replicator sync brings it back.
         for (PeerSite[] sides : new PeerSite[][] {{a, b}, {b, a}}) {
            String peers = replicators.get(sides[1]);
            assertThat(listed(sides[0], "/replicators", "id")).contains(peers);
            ok(send(sides[0].manager() + "/replicators/" + peers, "DELETE", sides[0].session, null));
            assertThat(listed(sides[0], "/replicators", "id")).doesNotContain(peers);
            for (int i = 0; !listed(sides[0], "/replicators", "id").contains(peers); i++) {
               assertThat(i).as(sides[0].site + " does not sync " + peers).isLessThan(120);
               Thread.sleep(500);
            }
         }

         String peerB = null;
         // Walks the top-level array of sites and keeps the id of the one named peer-b; it stays
         // null if none is listed.
         for (JsonNode site : ok(send(a.manager() + "/sites", "GET", a.session, null))) {
            peerB = "peer-b".equals(site.get("site").asText()) ? site.get("id").asText() : peerB;
         }
         JsonNode unpaired = task(a, send(a.manager() + "/sites/" + peerB, "DELETE", a.session, null));
         assertThat(unpaired.get("state").asText()).as(unpaired.toString()).isEqualTo("SUCCEEDED");
         assertThat(listed(a, "/sites", "site")).doesNotContain("peer-b");
         // containsExactly proves that the peer's replicator is gone on both sides and that each
         // keeps only its own.
         assertThat(listed(a, "/replicators", "id")).containsExactly(replicators.get(a));
         assertThat(listed(b, "/replicators", "id")).containsExactly(replicators.get(b));
      } finally {
         // Each process gets 30 seconds to exit after destroy and is then killed by force.
         for (Process process : PEER_PROCESSES) {
            process.destroy();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
               process.destroyForcibly().waitFor();
            }
         }
      }
   }
}
