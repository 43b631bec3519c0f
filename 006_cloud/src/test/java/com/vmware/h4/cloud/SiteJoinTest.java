/*
 * Runs the cloud service in this JVM under Spring Boot and starts its local manager, its tunnel
 * and a second cloud site as child processes, each from a copied settings file and a freshly
 * recreated PostgreSQL database. The one-time setup builds all of them; the ordered tests then
 * share those processes, the static HttpClient and the site's database, so state carries from one
 * test to the next. configure() and pair() return early when their work is already done, so any
 * test can also run first. The call, session and finished helpers wrap requests, logins and task
 * polling, and stopTheOthers ends every recorded process.
 */
package com.vmware.h4.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.LogbackConfigService;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.util.CertUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A cloud site joined through its tunnel, paired with a second cloud site, and its event settings. The site
 * under test runs here from its shipped settings (database h4cloud_sites_test); beside it, as on the appliance,
 * run its local manager (010's jar, https://localhost:8044) and its tunnel (015's jar with its shipped settings,
 * at the tunnel's own address 127.0.0.2), each on a fresh database of its own. The second site is the cloud
 * service again, in a folder, database and ports of its own, configured by PeerSiteMain; its local manager would
 * be the same https://localhost:8044, so the manager steps of its jobs (cross pairing of the managers) end in
 * warnings here.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SiteJoinTest {

   /**
    * Site names; PEER is also searched for in the /sites listing to tell whether the two sites are
    * already paired.
    */
   static final String SITE = "join-a";
   static final String PEER = "join-b";
   /**
    * Base URLs whose ports match the https.endpoint.port values written into each site's settings:
    * 28046 for the site under test, 28146 for the peer.
    */
   static final String A = "https://127.0.0.1:28046";
   static final String B = "https://127.0.0.1:28146";
   static final String MANAGER = "https://127.0.0.1:8044";
   static final String TUNNEL = "https://127.0.0.2:8047";
   /**
    * Read from the h4.root.password system property when it is set; it is used for root sessions
    * on the site, the manager and the tunnel, and it is sent when a tunnel is registered.
    */
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   /**
    * Accept type for the versioned endpoints, passed through the seven-argument call.
    */
   static final String V47 = "application/vnd.vmware.h4-v4.7+json";
   static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Every process started through start(), including the one-shot tools and the SMTP receiver, so
    * that stopTheOthers can end them.
    */
   static final List<Process> processes = new ArrayList<>();
   /**
    * The site's own copied settings file; tests read tunnel.data.endpoint back from it, and pair()
    * takes the site's keystore from it.
    */
   static Path settings;
   static Path managerHome;
   static Path tunnelHome;
   static Path peerHome;
   /**
    * Built in setup with an SSL context that has no key managers, so calls made through it present
    * no client certificate.
    */
   static HttpClient http;
   /**
    * A port found free in setup and written into the director data; the SMTP receiver started in
    * the notification test listens on it.
    */
   static int smtpPort;

   @Autowired
   ConfigService configService;

   @Autowired
   RuntimeConfig runtimeConfig;

   @Autowired
   LogbackConfigService logbackConfigService;

   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   /**
    * Connects to the postgres maintenance database and drops, then recreates, the named database,
    * so each run starts from an empty schema. The name is concatenated into the SQL, so it must be
    * a plain identifier.
    */
   static void freshDatabase(String name) throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + name);
         s.execute("CREATE DATABASE " + name);
      }
   }

   /**
    * Merges stderr into stdout and writes both to DIR/OUTPUT, so a failing tool's messages can be
    * read from that file. The process is recorded before it is returned.
    */
   static Process start(Path dir, String output, String... command) throws IOException {
      Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve(output).toFile()).start();
      processes.add(process);
      return process;
   }

   /**
    * The java launcher of the running JVM, so that child processes use the same runtime as the
    * test.
    */
   static String java() {
      return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   }

   /**
    * A system property can override the default relative path. The path is made absolute because
    * start() runs children in another working directory, where a relative jar path would no longer
    * resolve.
    */
   static String jar(String property, String path) {
      return Paths.get(System.getProperty(property, path)).toAbsolutePath().normalize().toString();
   }

   /** A copy of a shipped settings file in DIR/config with these lines appended. */
   static Path settings(Path dir, String shipped, String own) throws IOException {
      Path file = Files.createDirectories(dir.resolve("config")).resolve("application.properties");
      Files.copy(Paths.get(shipped), file);
      Files.writeString(file, "\n" + own + "\n", StandardOpenOption.APPEND);
      return file;
   }

   @BeforeAll
   static void theSiteItsManagerItsTunnelAndAPeerSite() throws Exception {
      // The database has to exist before the schema tool runs further down.
      freshDatabase("h4cloud_sites_test");
      Path dir = Files.createTempDirectory("h4cloud-sites");
      // the cloud director stand-in's SMTP server: a free port here
      try (ServerSocket free = new ServerSocket(0)) {
         smtpPort = free.getLocalPort();
      }
      // Copies the director data resource with its e-mail port replaced and publishes the copy's
      // path as a system property before the Spring context starts.
      ObjectNode vcloud = (ObjectNode) JSON.readTree(SiteJoinTest.class.getResource("/vcloud-stand-in.json"));
      ((ObjectNode) vcloud.get("email")).put("smtpServerPort", smtpPort);
      Path vcloudData = dir.resolve("vcloud-stand-in.json");
      JSON.writeValue(vcloudData.toFile(), vcloud);
      System.setProperty("vcloud.standin.data", vcloudData.toString());
      settings = settings(dir, "config/application.properties",
            "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4cloud_sites_test\n"
            // the ports in the settings file, which the first tunnel's registration reads back as the site's endpoints
            + "http.endpoint.port=28086\nhttps.endpoint.port=28046\napi.port=28443");
      // "support" maps to diagnostics.bundle.folder; the others map to backup.folder and
      // restore.folder.
      for (String folder : new String[] {"backup", "restore", "support"}) {
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               Files.createDirectories(dir.resolve(folder)).toString());
      }
      // The static @BeforeAll method runs before the Spring test context is built, so these system
      // properties reach the application at startup.
      System.setProperty("h4.config.folder", settings.getParent().toString());
      System.setProperty("spring.config.location", settings.toString());
      System.setProperty("logging.file.name", dir.resolve("cloud.log").toString());
      // Creates the schema in this JVM from the same settings file before the context starts.
      InitDatabaseSchema.main(new String[] {settings.toString()});
      // Removes any ddl-auto system property before the context starts, so schema handling comes
      // from the settings file alone.
      System.clearProperty("spring.jpa.hibernate.ddl-auto");

      // the tunnel's certificate names 127.0.0.1 (setup command), the tunnel answers at 127.0.0.2
      System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
      // A TLS context whose only trust manager is trustAll(), so the self-signed certificates of
      // all four services are accepted.
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] {trustAll()}, null);
      http = HttpClient.newBuilder().sslContext(ssl).build();

      managerHome = Files.createTempDirectory("h4manager-sites");
      StringBuilder own = new StringBuilder();
      // Each folder becomes a "<name>.folder=<absolute path>" line under managerHome, and the
      // folder is created first.
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(managerHome.resolve(folder))).append('\n');
      }
      Files.createDirectories(managerHome.resolve("config"));
      Files.copy(Paths.get("../010_manager/config/logback.xml"), managerHome.resolve("config/logback.xml"));
      freshDatabase("h4manager_sites_test");
      settings(managerHome, "../010_manager/config/application.properties", own
            + "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4manager_sites_test\n"
            + "logging.config=" + managerHome.resolve("config/logback.xml") + "\nlogging.file.name=" + managerHome.resolve("manager.log"));
      String managerJar = jar("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar");
      // The schema tool runs as a separate JVM from the same jar, with -Dloader.main naming it as
      // the main class. Its exit code must be 0 before the server starts on the new schema.
      assertEquals(0, start(managerHome, "init.out", java(), "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar",
            managerJar, "config/application.properties").waitFor());
      // The server is not awaited; later calls to session() retry until it accepts connections.
      start(managerHome, "manager.out", java(), "-Xmx700m", "-jar", managerJar);

      tunnelHome = Files.createTempDirectory("h4tunnel-sites");
      own = new StringBuilder();
      // tnexus.db.folder is where the routing test later reads routing-table.json.
      for (String folder : new String[] {"tnexus.db", "backup", "restore", "diagnostics.bundle"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(tunnelHome.resolve(folder))).append('\n');
      }
      freshDatabase("h4tunnel_sites_test");
      settings(tunnelHome, "../015_tunnel/settings/application.properties", own
            + "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4tunnel_sites_test\nlogging.file.name=" + tunnelHome.resolve("tunnel.log"));
      String tunnelJar = jar("h4.tunnel.jar", "../015_tunnel/target/015_tunnel-1.0.0.jar");
      assertEquals(0, start(tunnelHome, "init.out", java(), "-Dloader.main=com.vmware.h4.tunnel.InitDatabaseSchema", "-jar",
            tunnelJar, "config/application.properties").waitFor());
      start(tunnelHome, "tunnel.out", java(), "-Xmx700m", "-jar", tunnelJar);

      // the second site: this module's classes and libraries, its own folder, database, ports and keystore
      freshDatabase("h4cloud_peer_test");
      peerHome = Files.createTempDirectory("h4cloud-peer");
      Files.createDirectories(peerHome.resolve("config"));
      Files.copy(Paths.get("config/logback.xml"), peerHome.resolve("config/logback.xml"));
      own = new StringBuilder();
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(peerHome.resolve(folder))).append('\n');
      }
      // keytool writes the peer's keystore using the alias and passwords of the shipped settings.
      // The peer's copied settings keep those values and point keystore.location here, so the peer
      // and keystore() can open it. The CN and IP SAN name the loopback interface.
      Path keystore = peerHome.resolve("keystore.p12");
      settings(peerHome, "config/application.properties", own + "instance.uuid=" + UUID.randomUUID()
            + "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4cloud_peer_test"
            + "\nhttp.endpoint.port=28186\nhttps.endpoint.port=28146\napi.port=28543\ndlf.path=" + peerHome
            + "\nkeystore.location=" + keystore + "\nlogging.config=" + peerHome.resolve("config/logback.xml")
            + "\nlogging.file.name=" + peerHome.resolve("cloud.log"));
      Properties shipped = properties(Paths.get("config/application.properties"));
      assertEquals(0, start(peerHome, "keytool.out", Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-noprompt", "-alias", shipped.getProperty("keystore.alias"), "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1, OU=peer", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
            "-storepass", shipped.getProperty("keystore.password"), "-keypass", shipped.getProperty("keystore.keypassword"))
            .waitFor());
      // the peer's cloud director is the other site of the data file's org associations
      ObjectNode peerData = (ObjectNode) JSON.readTree(SiteJoinTest.class.getResource("/vcloud-stand-in.json"));
      ((ObjectNode) peerData.at("/orgAssociations/0")).put("siteId", peerData.get("siteId").asText());
      peerData.put("siteId", vcloud.at("/orgAssociations/0/siteId").asText());
      JSON.writeValue(peerHome.resolve("vcloud-stand-in.json").toFile(), peerData);
      // The peer runs from this JVM's class path, so it uses the same compiled classes,
      // PeerSiteMain among them.
      String classPath = System.getProperty("java.class.path");
      assertEquals(0, start(peerHome, "init.out", java(), "-cp", classPath, "com.vmware.h4.cloud.InitDatabaseSchema",
            "config/application.properties").waitFor(), "peer schema tool, see " + peerHome.resolve("init.out"));
      // Not awaited; pair() waits for the peer's "peer site configured" line in peer.out.
      start(peerHome, "peer.out", java(), "-Xmx700m", "-Dpeer.site=" + PEER, "-Dvcloud.standin.data=" + peerHome.resolve("vcloud-stand-in.json"),
            "-cp", classPath, PeerSiteMain.class.getName());
   }

   @AfterAll
   static void stopTheOthers() throws Exception {
      // Asks each process to stop, waits up to 30 seconds, then kills it forcibly. Processes that
      // have already exited return at once.
      for (Process process : processes) {
         process.destroy();
         if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
         }
      }
   }

   /**
    * Every check method returns without throwing, so any chain is accepted, and no issuers are
    * advertised.
    */
   static X509TrustManager trustAll() {
      return new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) { }
         public void checkServerTrusted(X509Certificate[] chain, String authType) { }
         public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      };
   }

   static Properties properties(Path file) throws IOException {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(file.toFile())) {
         properties.load(in);
      }
      return properties;
   }

   static HttpResponse<String> call(String base, String method, String path, String session, Object body) throws Exception {
      return call(http, base, method, path, session, body, "application/json");
   }

   /**
    * A String body is sent as it is and any other body is serialised by Jackson; a null body sends
    * no body at all. The session header is added only when a session is given, which lets logins
    * and certificate-signed calls go without it.
    */
   static HttpResponse<String> call(HttpClient client, String base, String method, String path, String session, Object body,
                                    String accept) throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .header("Accept", accept)
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSON.writeValueAsString(body)));
      if (session != null) {
         req.header("X-VCAV-Auth", session);
      }
      return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   static JsonNode json(HttpResponse<String> response) throws Exception {
      return JSON.readTree(response.body());
   }

   /** A session on BASE, waiting (up to a minute and a half) for a service that is still starting. */
   static String session(String base, String type, String user, String password) throws Exception {
      ObjectNode body = JSON.createObjectNode().put("type", type).put("username", user).put("password", password);
      for (int i = 0; ; i++) {
         try {
            HttpResponse<String> login = call(base, "POST", "/sessions", null, body);
            assertEquals(200, login.statusCode(), base + ": " + login.body());
            return login.headers().firstValue("X-VCAV-Auth").orElseThrow();
         } catch (ConnectException notYet) {
            assertTrue(i < 180, base + " does not listen");
            Thread.sleep(500);
         }
      }
   }

   static String root(String base) throws Exception {
      // Each call opens a new session.
      return session(base, "localOsCredentials", "root", ROOT_PASSWORD);
   }

   static String admin(String base) throws Exception {
      return session(base, "vcdCredentials", "admin@System", "stand-in-admin");
   }

   static String org1(String base) throws Exception {
      return session(base, "vcdCredentials", "orgadmin@org1", "stand-in-org1");
   }

   /**
    * Polls every 200 ms while the state is QUEUED or RUNNING, for at most 600 polls (about two
    * minutes). It then returns the last task in whatever state it reached, and callers assert
    * SUCCEEDED themselves.
    */
   static JsonNode finished(String base, String session, JsonNode task) throws Exception {
      for (int i = 0; i < 600 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = json(call(base, "GET", "/tasks/" + task.get("id").asText(), session, null));
      }
      return task;
   }

   /**
    * SHA-256 of the certificate's DER encoding as uppercase hex pairs joined by colons; for
    * example the bytes 0x0A and 0xFF give "0A:FF", and all 32 bytes give 95 characters.
    */
   static String sha256(Certificate cert) throws Exception {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
         sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      return sb.toString();
   }

   /**
    * Type, location and store password all come from the given settings; certificate() then looks
    * up the entry named by keystore.alias.
    */
   static KeyStore keystore(Properties settings) throws Exception {
      KeyStore keyStore = KeyStore.getInstance(settings.getProperty("keystore.type"));
      try (InputStream in = new FileInputStream(settings.getProperty("keystore.location"))) {
         keyStore.load(in, settings.getProperty("keystore.password").toCharArray());
      }
      return keyStore;
   }

   static Certificate certificate(Properties settings) throws Exception {
      return keystore(settings).getCertificate(settings.getProperty("keystore.alias"));
   }

   /** What ConfigController does after its licence check; then the cloud's certificate on its manager (README). */
   void configure() throws Exception {
      if (configService.isConfigured().isConfigured) {
         return;
      }
      SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
      SessionHolder.set("sites-test-setup");
      try {
         configService.configSite(new ConfigureSiteRequest(SITE, "site under test"));
         configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
         configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
               JSON.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText()));
      } finally {
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
      HttpResponse<String> registered = call(MANAGER, "POST", "/api-client-auth", root(MANAGER), JSON.createObjectNode()
            .put("clientId", "cloud").put("clientCert", Base64.getEncoder().encodeToString(clientCert.getEncoded())));
      assertEquals(200, registered.statusCode(), registered.body());
   }

   JsonNode registerTunnel(String session) throws Exception {
      // The tunnel's certificate is read from its own keystore through the tunnel's copied
      // settings.
      Certificate tunnelCert = certificate(properties(tunnelHome.resolve("config/application.properties")));
      // The session is discarded; opening it waits until the tunnel accepts connections before it
      // is registered.
      root(TUNNEL);
      HttpResponse<String> tunnel = call(A, "POST", "/config/tunnels", session, JSON.createObjectNode()
            .put("url", TUNNEL).put("certificate", CertUtil.toPem(tunnelCert, true)).put("rootPassword", ROOT_PASSWORD));
      assertEquals(200, tunnel.statusCode(), tunnel.body());
      return json(tunnel);
   }

   @Test
   @Order(1)
   void theTunnelJoinsTheSiteWithoutLockingAdminsOutAndLeavesNoEndpointBehind() throws Exception {
      configure();
      // A root session on the site, used for the tunnel configuration calls.
      String root = root(A);
      String id = registerTunnel(root).get("id").asText();

      // the admin rule names the tunnel's own address; admins here still sign in to the cloud and its manager
      String managerRoot = root(MANAGER);
      assertEquals("!127.0.0.2,*", json(call(MANAGER, "GET", "/config/admin-allow-from", managerRoot, null))
            .get("adminAllowFrom").asText());
      // Registration has written the tunnel's data endpoint into the manager's settings file.
      assertEquals("https://127.0.0.2:8048", properties(managerHome.resolve("config/application.properties"))
            .getProperty("tunnel.data.endpoint"));
      root = root(A);
      assertEquals(TUNNEL, json(call(A, "GET", "/config/tunnels", root, null)).at("/tunnels/0/url").asText());

      // Each destination is reduced to TYPE:port, with " failed" added when its error value is not
      // null. containsAll then needs both the cloud and the manager reached without failure.
      JsonNode status = finished(A, root, json(call(A, "POST", "/config/tunnels/" + id + "/route-status", root, null)));
      assertEquals("SUCCEEDED", status.get("state").asText(), status.toString());
      List<String> reached = new ArrayList<>();
      status.at("/result/destinations").forEach(d -> reached.add(d.get("type").asText() + ":" + d.get("port").asInt()
            + (d.at("/error/value").isNull() ? "" : " failed")));
      assertTrue(reached.containsAll(List.of("CLOUD:28046", "MANAGER:8044")), reached.toString());

      // Setting the balancer answers 204 with no body; the GET reads the port back.
      HttpResponse<String> balancer = call(A, "POST", "/config/tunnels/tcp-balancer", root,
            JSON.createObjectNode().put("address", "127.0.0.2").put("port", 8148));
      assertEquals(204, balancer.statusCode(), balancer.body());
      assertEquals(8148, json(call(A, "GET", "/config/tunnels/tcp-balancer", root, null)).get("port").asInt());

      // a second tunnel takes the data through the balancer, and the public management port with it
      String second = registerTunnel(root).get("id").asText();
      // After the second registration, the public management port equals the balancer's port,
      // 8148.
      assertEquals(8148, json(call(A, "GET", "/config/endpoints", root, null)).at("/configured/mgmtPublicPort").asInt());
      assertEquals(204, call(A, "DELETE", "/config/tunnels/" + second, root, null).statusCode());

      // Removing the last tunnel turns tunneling off in the runtime config.
      assertEquals(204, call(A, "DELETE", "/config/tunnels/" + id, root, null).statusCode());
      assertEquals(0, json(call(A, "GET", "/config/tunnels", root, null)).get("tunnels").size());
      assertFalse(runtimeConfig.isTunnelingEnabled());
      assertNull(runtimeConfig.getTunnelEndpoint());
      // The key stays in both settings files with an empty value, not removed; a missing key would
      // give null and fail these checks.
      assertEquals("", properties(settings).getProperty("tunnel.data.endpoint"));
      assertEquals("", properties(managerHome.resolve("config/application.properties")).getProperty("tunnel.data.endpoint"));
   }

   /** Pairs the two sites, each side with the other's management address and certificate thumbprint. */
   void pair() throws Exception {
      configure();
      String adminA = admin(A);
      for (JsonNode site : json(call(A, "GET", "/sites", adminA, null))) {
         if (PEER.equals(site.get("site").asText())) {
            return;
         }
      }
      for (int i = 0; !Files.readString(peerHome.resolve("peer.out")).contains("peer site configured"); i++) {
         assertTrue(i < 360, "the peer site is not configured, see " + peerHome.resolve("peer.out"));
         Thread.sleep(500);
      }
      String adminB = admin(B);
      for (String[] side : new String[][] {{A, adminA, PEER, B}, {B, adminB, SITE, A}}) {
         Properties settings = properties(side[0].equals(A) ? peerHome.resolve("config/application.properties") : SiteJoinTest.settings);
         HttpResponse<String> pair = call(side[0], "POST", "/sites", side[1], JSON.createObjectNode().put("site", side[2])
               .put("description", "").put("apiUrl", side[3]).put("apiThumbprint", sha256(certificate(settings))));
         assertEquals(200, pair.statusCode(), pair.body());
         JsonNode task = finished(side[0], side[1], json(pair));
         assertEquals("SUCCEEDED", task.get("state").asText(), task.toString());
      }
   }

   @Test
   @Order(2)
   void peerSitesPairBothWaysAndServeEachOther() throws Exception {
      pair();
      String adminA = admin(A);
      assertEquals(PEER, json(call(A, "GET", "/sites/" + PEER, adminA, null)).get("site").asText());
      assertEquals(SITE, json(call(B, "GET", "/sites/" + SITE, admin(B), null)).get("site").asText());

      // Capabilities go through the versioned Accept type; only the presence of rtVmsSupported is
      // checked.
      HttpResponse<String> capabilities = call(http, A, "GET", "/sites/" + PEER + "/capabilities", adminA, null, V47);
      assertEquals(200, capabilities.statusCode(), capabilities.body());
      assertTrue(json(capabilities).has("rtVmsSupported"), capabilities.body());
      // org1's associations with the peer's orgs, as the cloud director's data holds them (one more is with a third site)
      JsonNode associated = json(call(A, "GET", "/config/vcloud-org-associations?site=" + PEER, org1(A), null));
      // remoteOrgs is a JSON array, so its text keeps the brackets and quotes, as in join-b org1
      // ["org1"].
      assertEquals(PEER + " org1 [\"org1\"]", associated.get("remoteSite").asText() + " " + associated.get("localOrg").asText()
            + " " + associated.get("remoteOrgs"), associated.toString());
      JsonNode all = json(call(http, A, "GET", "/config/vcloud-all-org-associations?site=" + PEER, adminA, null, V47));
      assertEquals(1, all.size(), all.toString());
      assertEquals("org1 [\"org1\"]", all.at("/0/localOrg").asText() + " " + all.at("/0/remoteOrgs"), all.toString());

      // A raw JSON string, sent without serialisation. The site's own name is refused with 400
      // because it is not a peer site.
      String denied = "{\"orgs\": [\"org2\"]}";
      assertEquals(200, call(http, A, "PUT", "/sites/" + PEER + "/denied-orgs", adminA, denied, V47).statusCode());
      assertEquals("org2", json(call(http, A, "GET", "/sites/" + PEER + "/denied-orgs", adminA, null, V47)).at("/orgs/0").asText());
      assertEquals(400, call(http, A, "PUT", "/sites/" + SITE + "/denied-orgs", adminA, denied, V47).statusCode());

      // a tenant's challenge to the peer site, accepted there by the same org
      String tenantA = org1(A);
      // The token from A's challenge is accepted on B by a session of the same org, and A then
      // reports the challenge as accepted.
      JsonNode challenge = json(call(http, A, "POST", "/c2c-challenges?site=" + PEER + "&org=org1", tenantA, null, V47));
      assertFalse(challenge.get("accepted").asBoolean(), challenge.toString());
      String token = challenge.get("token").asText();
      assertEquals(200, call(http, B, "PATCH", "/c2c-challenges?token=" + token, org1(B), null, V47).statusCode());
      assertTrue(json(call(http, A, "GET", "/c2c-challenges?site=" + PEER + "&token=" + token, tenantA, null, V47))
            .get("accepted").asBoolean());

      // the peer's SLA profiles, as its policies, first need the tenant's session on the peer site (a new session here)
      HttpResponse<String> profiles = call(A, "GET", "/sla-profiles?site=" + PEER, org1(A), null);
      // path() returns a missing node rather than null, so a reply without a code fails with its
      // status and body shown instead of a NullPointerException.
      assertEquals("RemoteAuthenticationRequired", json(profiles).path("code").asText(), profiles.statusCode() + " " + profiles.body());

      // the tenant's session extends to the peer site once the peer verifies the credentials
      ObjectNode credentials = JSON.createObjectNode().put("type", "credentials").put("site", PEER)
            .put("vcdUsername", "orgadmin@org1").put("vcdPassword", "wrong");
      HttpResponse<String> refused = call(A, "POST", "/sessions/extend", tenantA, credentials);
      assertEquals("RemoteAuthenticationFailure", json(refused).get("code").asText(), refused.body());
      // put() changes the same node, so the retry sends identical credentials except for the
      // password.
      HttpResponse<String> extended = call(A, "POST", "/sessions/extend", tenantA, credentials.put("vcdPassword", "stand-in-org1"));
      assertEquals(200, extended.statusCode(), extended.body());
      assertTrue(extended.body().contains("\"site\":\"" + PEER + "\""), extended.body());
   }

   @Test
   @Order(3)
   void aPairedPeersRoutesReachTheTunnelAndTheSiteAnswersWithItsOwn() throws Exception {
      pair();
      String root = root(A);
      // The tunnel is removed in finally so it does not remain registered for later tests.
      String id = registerTunnel(root).get("id").asText();
      try {
         // the peer site's call, signed in with its certificate
         Properties peer = properties(peerHome.resolve("config/application.properties"));
         // The peer's key in the client context lets the site identify the caller by its
         // certificate; no session header is sent.
         KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keys.init(keystore(peer), peer.getProperty("keystore.keypassword").toCharArray());
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(keys.getKeyManagers(), new TrustManager[] {trustAll()}, null);
         HttpClient asPeer = HttpClient.newBuilder().sslContext(ssl).build();
         // The name is built from the instance.uuid written into the peer's settings in setup.
         String name = "tn-" + peer.getProperty("instance.uuid") + ".tnexus.io";
         ObjectNode group = JSON.createObjectNode().put("label", PEER);
         group.putObject("destinations").putArray(name).addObject()
               .put("address", "127.0.0.1").put("port", 28146).put("userData", "CLOUD");

         // The same node is sent first with a foreign label, which is refused with 403, and then
         // relabelled with the peer's name.
         group.put("label", "other");
         assertEquals(403, call(asPeer, A, "PUT", "/private/tunnel-routes", null, group, "application/json").statusCode());
         HttpResponse<String> answer = call(asPeer, A, "PUT", "/private/tunnel-routes", null, group.put("label", PEER),
               "application/json");
         assertEquals(200, answer.statusCode(), answer.body());
         JsonNode own = json(answer);
         assertEquals(SITE, own.get("label").asText());
         // The site answers with its own group: every destination's first entry is marked TUNNEL,
         // and its name is built from this site's instance UUID.
         own.get("destinations").forEach(d -> assertEquals("TUNNEL", d.at("/0/userData").asText(), answer.body()));
         assertTrue(own.get("destinations").has("tn-" + runtimeConfig.instanceUuid() + ".tnexus.io"), answer.body());

         // the tunnel now sends the peer's server name to the peer site's address
         JsonNode table = JSON.readTree(tunnelHome.resolve("tnexus.db/routing-table.json").toFile());
         // The tunnel's routing table forwards the peer's server name, under the peer's label, to
         // port 28146, the peer site.
         assertEquals(28146, table.at("/routingRules/" + PEER + "/forwardDestinations/" + name + "/0/port").asInt(),
               table.toString());
      } finally {
         assertEquals(204, call(A, "DELETE", "/config/tunnels/" + id, root, null).statusCode());
      }
   }

   @Test
   @Order(4)
   void unpairingRemovesThePeerSite() throws Exception {
      pair();
      String adminA = admin(A);
      // Unpairing is asynchronous: 202 with a task that is polled to SUCCEEDED.
      HttpResponse<String> unpair = call(A, "DELETE", "/sites/" + PEER, adminA, null);
      assertEquals(202, unpair.statusCode(), unpair.body());
      JsonNode task = finished(A, adminA, json(unpair));
      assertEquals("SUCCEEDED", task.get("state").asText(), task.toString());
      // findValuesAsText gathers "site" fields at any depth of the listing.
      assertFalse(json(call(A, "GET", "/sites", adminA, null)).findValuesAsText("site").contains(PEER));
   }

   @Test
   @Order(5)
   void notificationSettingsTestEmailsAndTheEventLogOnSyslog() throws Exception {
      configure();
      Path logback = Paths.get("config/logback.xml");
      // The shipped logback.xml bytes are kept and written back in finally, so nothing this test
      // leaves in that file outlives it.
      byte[] shipped = Files.readAllBytes(logback);
      Path mail = Files.createTempDirectory("h4cloud-mail");
      // The receiver writes each mail it gets as an .eml file in the temporary mail folder, on the
      // port that setup put into the director data.
      Process smtp = start(mail, "smtp.out", "python3", Paths.get("../stubs/appliance/smtp-receiver.py").toAbsolutePath().toString(),
            "" + smtpPort, mail.toString());
      // A UDP socket on an ephemeral loopback port acts as the syslog server.
      try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
         // Tries up to 100 times, 100 ms apart, until the receiver accepts a TCP connection; the
         // first success ends the loop.
         for (int i = 0; i < 100; i++) {
            try (Socket listening = new Socket("127.0.0.1", smtpPort)) {
               break;
            } catch (IOException notYet) {
               Thread.sleep(100);
            }
         }
         String admin = admin(A);
         ObjectNode config = JSON.createObjectNode().put("syslogServerAddress", "127.0.0.1")
               .put("syslogServerPort", syslog.getLocalPort());
         config.putObject("systemManagementDestination").put("syslogEnabled", true).put("vcdEventsEnabled", true)
               .put("emailEnabled", true);
         HttpResponse<String> updated = call(A, "PATCH", "/config/notifications/provider", admin, config);
         assertEquals(200, updated.statusCode(), updated.body());

         // the event of this change reaches the syslog server, whose address the service reads back from logback.xml
         syslog.setSoTimeout(10000);
         String event = "";
         while (!event.contains("[updateProviderNotificationConfig]")) {
            // 65536 bytes holds any UDP datagram.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            syslog.receive(packet);
            event = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
         }
         Endpoint readBack = logbackConfigService.getSyslogServerEndpoint();
         assertEquals("127.0.0.1:" + syslog.getLocalPort(), readBack.address + ":" + readBack.port);

         // test e-mails of the system (admin) and of an org (its own tenant), through the cloud director's SMTP settings
         String tenant = org1(A);
         // Each row gives the endpoint, the recipient and the session: the admin for the provider
         // mail, the org1 tenant for its own org.
         for (String[] test : new String[][] {{"/config/notifications/provider/test-email", "ops@test.local", admin},
               {"/config/notifications/orgs/org1/test-email", "org1@test.local", tenant}}) {
            HttpResponse<String> sent = call(A, "POST", test[0], test[2], JSON.createObjectNode().put("toEmailAddress", test[1]));
            assertEquals(202, sent.statusCode(), sent.body());
            JsonNode task = finished(A, test[2], json(sent));
            assertEquals("SUCCEEDED", task.get("state").asText(), task.toString());
         }
         // Concatenates every .eml file; the lambda wraps IOException because stream functions
         // cannot throw checked exceptions.
         String received = Files.list(mail).filter(f -> f.toString().endsWith(".eml")).map(f -> {
            try {
               return Files.readString(f);
            } catch (IOException e) {
               throw new IllegalStateException(e);
            }
         }).collect(Collectors.joining());
         assertTrue(received.contains("To: ops@test.local") && received.contains("To: org1@test.local"), received);
      } finally {
         // The receiver is also in processes, so stopTheOthers covers it again if the ten-second
         // wait here runs out.
         Files.write(logback, shipped);
         smtp.destroy();
         smtp.waitFor(10, TimeUnit.SECONDS);
      }
   }
}
