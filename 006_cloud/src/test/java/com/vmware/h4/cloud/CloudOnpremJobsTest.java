/*
 * Integration tests that run the cloud application in-process and start, beside it, separate
 * processes for its manager, tunnel and replicator and for an on-premises tunnel and replicator.
 * Each process gets its own settings directory under a temporary home and its own freshly created
 * PostgreSQL database. Remote services are driven with the JDK HttpClient through send, login and
 * done, and the in-process application through MockMvc with login, call and task. Static flags
 * carry the one-time setup across tests. The six ordered tests rely on their order, since the
 * sixth unpairs.
 */
package com.vmware.h4.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The on-premises jobs: L2 VPN sessions on a tenant's edge gateway and the NSX-V managers, through Application
 * from its shipped settings on database h4cloud_onprem_test (ports 38086/38046/38443), configured behind the
 * licence check as ConfigService is called after it, against the cloud director and network manager stand-ins;
 * and an on-premises replicator paired with this cloud as the README starts it: beside the cloud its manager
 * (010's jar, https://localhost:8044), its tunnel (015's jar at 127.0.0.2) and its replicator (012's start script),
 * and the on-premises tunnel (127.0.0.3) and replicator (profile onprem, https://127.0.0.1:8143), each on a fresh
 * database of its own.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudOnpremJobsTest {
   /**
    * Applied to each MockMvc request in this class, so that the request appears to arrive over
    * HTTPS on port 8443.
    */
   static final RequestPostProcessor HTTPS = request -> {
      request.setScheme("https");
      request.setSecure(true);
      request.setServerPort(8443);
      return request;
   };
   static final String EDGE_GATEWAY = "20000000-0000-4000-8000-000000000001";
   static final String ORG_NETWORK = "10000000-0000-4000-8000-000000000001";
   static final String NSXV_MANAGER = "b0000000-0000-4000-8000-000000000001";
   /**
    * 32 copies of AB joined by colons give AB:AB:…:AB, 32 colon-separated byte pairs (95
    * characters), the shape of a SHA-256 fingerprint. It is sent both as an edge's thumbprint and
    * as an NSX-V manager's.
    */
   static final String THUMBPRINT = String.join(":", Collections.nCopies(32, "AB"));
   static final String CLOUD = "https://127.0.0.1:38046";
   static final String MANAGER = "https://127.0.0.1:8044";
   static final String TUNNEL = "https://127.0.0.2:8047";
   static final String ONPREM = "https://127.0.0.1:8143";
   /**
    * The system property h4.root.password overrides the default. The same password serves the root
    * logins on every remote service and the Secret header for client registration.
    */
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   /**
    * Random per run and written as the cloud manager's instance.uuid, so the on-premises side
    * later knows the paired cloud by this id in its /clouds/{id} paths, and the hosts file names
    * it.
    */
   static final UUID MANAGER_ID = UUID.randomUUID();
   static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Every process started through start, including the short-lived ones that run waits for, so
    * that stopTheOthers can end them all.
    */
   static final List<Process> processes = new ArrayList<>();
   static Path home;
   static HttpClient http;
   /**
    * Static because JUnit Jupiter by default makes a new test instance for each test method; these
    * flags let the one-time work in configure, pair and join carry from test to test.
    */
   static boolean configured;
   static boolean paired;
   static boolean joined;
   /**
    * Set by pair to the id of the first vCenter the cloud lists for site onprem1; tests use it in
    * inventory and edge paths.
    */
   static String vcId;

   @Autowired
   MockMvc mvc;

   @Autowired
   ObjectMapper mapper;

   @Autowired
   ConfigService configService;

   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   /**
    * Prepares all settings and starts every outside process. The system properties set here are
    * read when the Spring context is built, which happens after this method, when the test
    * instance gets its injected beans.
    */
   @BeforeAll
   static void freshServiceSettings() throws Exception {
      // Drops and recreates the cloud's own database so that each run starts from an empty schema;
      // this needs a local PostgreSQL reachable as user postgres.
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS h4cloud_onprem_test");
         s.execute("CREATE DATABASE h4cloud_onprem_test");
      }
      Path dir = Files.createTempDirectory("h4cloud-onprem");
      Path settings = Files.createDirectories(dir.resolve("config")).resolve("application.properties");
      // The shipped settings are copied, and the test's database URL and three ports are appended
      // after them; when java.util.Properties reads a key twice, it keeps the later value.
      Files.copy(Paths.get("config/application.properties"), settings);
      Files.writeString(settings, "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4cloud_onprem_test\n"
            + "http.endpoint.port=38086\nhttps.endpoint.port=38046\napi.port=38443\n",
            StandardOpenOption.APPEND);
      // Maps each folder name to its property: backup becomes backup.folder and restore becomes
      // restore.folder, but support becomes diagnostics.bundle.folder. Each points at a directory
      // created under the temporary home.
      for (String folder : new String[] {"backup", "restore", "support"}) {
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               Files.createDirectories(dir.resolve(folder)).toString());
      }
      System.setProperty("h4.config.folder", dir.resolve("config").toString());
      System.setProperty("spring.config.location", settings.toString());
      System.setProperty("logging.file.name", dir.resolve("cloud.log").toString());
      // Creates the schema in the fresh database from the same settings file, before the
      // application context starts against it.
      InitDatabaseSchema.main(new String[] {settings.toString()});
      // Cleared so that any value of this property left by the schema step does not reach the
      // application context the tests start.
      System.clearProperty("spring.jpa.hibernate.ddl-auto");
      // the tunnel's certificate names 127.0.0.1 (setup command), the tunnel answers at 127.0.0.2
      System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
      // One HttpClient is shared by every static helper; it is built after the hostname property
      // above has been set.
      http = CloudServiceTest.trustingClient();

      // beside the cloud: its manager, its tunnel and its replicator
      home = dir;
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      Files.createDirectories(dir.resolve("manager/config"));
      Files.copy(Paths.get("../010_manager/config/logback.xml"), dir.resolve("manager/config/logback.xml"));
      // Each jar comes from its system property if that is set, otherwise from the sibling
      // module's build output.
      String jar = jar("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar");
      // The manager's instance.uuid is MANAGER_ID, and its logging points at the copied logback
      // file; folders adds the data folders and the log file.
      settings("../010_manager/config/application.properties", "manager", "h4manager_onprem_test", "instance.uuid=" + MANAGER_ID
            + "\nlogging.config=" + dir.resolve("manager/config/logback.xml") + folders("manager", "backup", "restore", "diagnostics.bundle", "rrdb"));
      // Creates the manager's schema by launching the jar with loader.main naming the schema
      // class; run fails the setup unless it exits with 0. The relative settings path works
      // because start runs the process in the manager's directory.
      run("manager", java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar, "config/application.properties");
      // Started without waiting; readiness is checked later, when login retries until the service
      // listens.
      start("manager", null, java, "-Xmx600m", "-jar", jar);
      jar = jar("h4.tunnel.jar", "../015_tunnel/target/015_tunnel-1.0.0.jar");
      // Read once as text so the same content also seeds the on-premises tunnel's settings below.
      // settings treats this as text rather than a path because it contains line breaks.
      String tunnel = Files.readString(Paths.get("../015_tunnel/settings/application.properties"));
      settings(tunnel, "tunnel", "h4tunnel_onprem_test", folders("tunnel", "tnexus.db", "backup", "restore", "diagnostics.bundle"));
      run("tunnel", java, "-Dloader.main=com.vmware.h4.tunnel.InitDatabaseSchema", "-jar", jar, "config/application.properties");
      start("tunnel", null, java, "-Xmx400m", "-jar", jar);
      settings("../012_replicator/config/application.properties", "replicator", "h4replicator_onprem_test",
            "keystore.location=/opt/vmware/h4/replicator/config/replicator.p12");
      // The replicator runs through its script, which gets the service directory as an argument.
      // The heap limit travels in JAVA_TOOL_OPTIONS, and in that case start sets no working
      // directory.
      start("replicator", "-Xmx600m", "bash", "../012_replicator/run-replicator.sh", dir.resolve("replicator").toString());

      // the on-premises appliance: its tunnel at 127.0.0.3 and its replicator, which resolves the tunnel server names
      // of the cloud and its manager to the cloud's tunnel
      Path keystore = Files.createDirectories(dir.resolve("otunnel")).resolve("keystore.p12");
      // Moves the copy to its own address and shifts each listed port by 100. The word boundary
      // keeps longer numbers intact, so =8047 becomes =8147 but =80471 stays as it is.
      settings(tunnel.replace("127.0.0.2", "127.0.0.3").replaceAll("=8047\\b", "=8147").replaceAll("=8087\\b", "=8187")
            .replaceAll("=8442\\b", "=8542").replaceAll("=8048\\b", "=8148"), "otunnel", "h4otunnel_onprem_test",
            "keystore.location=" + keystore + folders("otunnel", "tnexus.db", "backup", "restore", "diagnostics.bundle"));
      // keytool makes the on-premises tunnel's key pair, with a subject alternative name for the
      // tunnel's own address, in the keystore its settings point at; setup stops unless it exits
      // with 0.
      run("otunnel", Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-noprompt",
            "-alias", "tunnel", "-keyalg", "RSA", "-dname", "CN=127.0.0.3, OU=tunnel", "-ext", "SAN=IP:127.0.0.3", "-storetype",
            "PKCS12", "-keystore", keystore.toString(), "-storepass", "h4-tunnel-keystore", "-keypass", "h4-tunnel-keystore");
      run("otunnel", java, "-Dloader.main=com.vmware.h4.tunnel.InitDatabaseSchema", "-jar", jar, "config/application.properties");
      start("otunnel", null, java, "-Xmx400m", "-jar", jar);
      // The certificate is read back from that keystore so it can be handed to the on-premises
      // replicator.
      KeyStore tunnelKeys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore.toFile())) {
         tunnelKeys.load(in, "h4-tunnel-keystore".toCharArray());
      }
      // The escaped backslash-n sequences land in the file as a backslash followed by n, which
      // java.util.Properties reads as line breaks, so the value becomes a multi-line PEM block.
      // The Base64 body itself is a single unwrapped line.
      String tunnelCert = "-----BEGIN CERTIFICATE-----\\n" + Base64.getEncoder().encodeToString(
            tunnelKeys.getCertificate("tunnel").getEncoded()) + "\\n-----END CERTIFICATE-----\\n";
      // The on-premises replicator gets its own ports, a random instance.uuid and tunnel.id, the
      // onprem profile, a short auto-repair delay, and the new tunnel's URL and certificate.
      settings("../012_replicator/config/application.properties", "onprem", "h4onprem_onprem_test", "instance.uuid=" + UUID.randomUUID()
            + "\nhttps.endpoint.port=8143\nhttp.endpoint.port=8183\napi.port=8540\nvc.inventory.file="
            + Paths.get("../012_replicator/config/vc-inventory-onprem.json").toAbsolutePath().normalize()
            + "\nvc.state.file=" + dir.resolve("onprem/vc-state.json")
            + "\ncloud.auto.repair.delay=3000\nspring.profiles.active=onprem\ntunnel.id=" + UUID.randomUUID() + "\ntunnel.url=https://127.0.0.3:8147\ntunnel.certificate="
            + tunnelCert);
      // A private hosts file maps the tunnel host names built from MANAGER_ID and from the
      // instance.uuid in the cloud's own settings file. It is passed to that process alone through
      // jdk.net.hosts.file.
      Files.writeString(dir.resolve("onprem/hosts"), "127.0.0.1 localhost tn-" + MANAGER_ID + ".tnexus.io tn-"
            + properties(settings).getProperty("instance.uuid") + ".tnexus.io\n");
      start("onprem", "-Xmx600m -Djdk.net.hosts.file=" + dir.resolve("onprem/hosts"), "bash", "../012_replicator/run-replicator.sh",
            dir.resolve("onprem").toString());
   }

   @AfterAll
   static void stopTheOthers() throws Exception {
      // destroy asks each process to end, and one still running after 60 seconds is killed
      // forcibly. Processes that have already exited, such as those from run, return at once.
      for (Process process : processes) {
         process.destroy();
         if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
         }
      }
   }

   static String jar(String property, String path) {
      // Relative paths are resolved against the test's working directory and normalized, so the
      // started processes, which run in their own directories, get an absolute path.
      return Paths.get(System.getProperty(property, path)).toAbsolutePath().normalize().toString();
   }

   /** NAME.folder=HOME/SERVICE/NAME lines, each folder made. */
   static String folders(String service, String... names) throws IOException {
      // For folders("tunnel", "backup") this yields a line backup.folder=HOME/tunnel/backup and a
      // line logging.file.name=HOME/tunnel/tunnel.log. Every line begins with a newline, so the
      // result can be appended after other settings text.
      StringBuilder lines = new StringBuilder();
      for (String name : names) {
         lines.append('\n').append(name).append(".folder=").append(Files.createDirectories(home.resolve(service).resolve(name)));
      }
      return lines.append("\nlogging.file.name=").append(home.resolve(service).resolve(service + ".log")).toString();
   }

   /** HOME/SERVICE/config/application.properties: a shipped settings file (or its text) with its own database and lines. */
   static void settings(String shipped, String service, String database, String own) throws Exception {
      // Each call drops and recreates the named database, so the service always gets an empty one.
      // The name goes straight into the SQL and must be a plain identifier.
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
      // Text that contains a line break is taken as the settings themselves; anything else is read
      // as a file path.
      String text = shipped.contains("\n") ? shipped : Files.readString(Paths.get(shipped));
      // The database URL and then the caller's own lines follow the shipped text, with the
      // caller's lines last.
      Files.writeString(Files.createDirectories(home.resolve(service).resolve("config")).resolve("application.properties"),
            text + "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + database + "\n" + own + "\n");
   }

   static Process start(String service, String javaOptions, String... command) throws IOException {
      // The output and errors of each process go together into HOME/SERVICE/SERVICE.out, which is
      // overwritten at each start.
      ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(home.resolve(service).resolve(service + ".out").toFile());
      // Without javaOptions, the process runs in the service directory, which relative paths such
      // as config/application.properties rely on. With them, the options go into JAVA_TOOL_OPTIONS
      // and the working directory stays the test's.
      if (javaOptions == null) {
         builder.directory(home.resolve(service).toFile());
      } else {
         builder.environment().put("JAVA_TOOL_OPTIONS", javaOptions);
      }
      Process process = builder.start();
      processes.add(process);
      return process;
   }

   static void run(String service, String... command) throws Exception {
      // Waits for the process and fails, with the command line as the description, unless the exit
      // code is 0.
      assertThat(start(service, null, command).waitFor()).as(String.join(" ", command)).isZero();
   }

   static Properties properties(Path file) throws IOException {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(file.toFile())) {
         properties.load(in);
      }
      return properties;
   }

   /** What POST /config/site, /config/vcloud and /config/lookup-service do after their licence check. */
   @BeforeEach
   void configure() throws Exception {
      // Annotated to run before each test, but does its work only once. configured is set only
      // after every step has succeeded, so a failure makes the next test try again.
      if (configured) {
         return;
      }
      // These calls run outside any request, so a system authentication and a named session are
      // put in place for them and removed in the finally block, so they do not stay on the test
      // thread.
      SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
      SessionHolder.set("cloud-onprem-test-setup");
      try {
         configService.configSite(new ConfigureSiteRequest("cloud-onprem-test", "cloud on-premises jobs test"));
         configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
         // The lookup service thumbprint comes from the test resource vc-inventory.json, at
         // /lookupService/thumbprint.
         configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
               mapper.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText()));
      } finally {
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
      configured = true;
   }

   /**
    * The README's order of calls: the cloud's manager with its site, the cloud's certificate and its replicator, the
    * cloud's tunnel registered; the on-premises replicator's certificate on its tunnel, its lookup service, then
    * POST /clouds with org1's credentials.
    */
   void pair() throws Exception {
      // Pairs at most once, until unpairing resets paired. joined is kept separate so that a later
      // pairing skips the cloud-side steps already done.
      if (paired) {
         return;
      }
      if (!joined) {
         join();
         joined = true;
      }
      String onprem = login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD);
      // This login only waits: its session is dropped, and the call returns once the on-premises
      // tunnel answers.
      login("https://127.0.0.3:8147", "localOsCredentials", "root", ROOT_PASSWORD);
      // The on-premises replicator's certificate, alias h4replicator, is read from the keystore
      // its settings name and registered with the tunnel as client onprem-replicator, authorized
      // by the Secret header.
      Certificate replicatorCert = keystore(home.resolve("onprem/config/application.properties")).getCertificate("h4replicator");
      HttpResponse<String> registered = http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.3:8147/api-client-auth"))
            .header("Secret", ROOT_PASSWORD).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                  "{\"clientId\": \"onprem-replicator\", \"clientCert\": \"" + Base64.getEncoder().encodeToString(
                        replicatorCert.getEncoded()) + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
      assertThat(registered.statusCode()).as(registered.body()).isEqualTo(200);
      // The on-premises lookup service thumbprint comes from the on-premises inventory file that
      // its settings also point at.
      JsonNode inventory = JSON.readTree(Paths.get("../012_replicator/config/vc-inventory-onprem.json").toFile());
      send(ONPREM, "POST", "/config/lookup-service", onprem, "{\"url\": \"https://127.0.0.1:7444/lookupservice/sdk\", "
            + "\"thumbprint\": \"" + inventory.at("/lookupService/thumbprint").asText() + "\", \"ssoAdminCredentials\": "
            + "{\"ssoUser\": \"administrator@vsphere.local\", \"ssoPassword\": \"Passw0rd!\"}}", 200);
      // The pairing runs as a task, which done polls until it ends; its state must be SUCCEEDED.
      // The thumbprint is the SHA-256 of the cloud's client certificate as HashUtil formats it.
      JsonNode pairing = done(ONPREM, onprem, send(ONPREM, "POST", "/clouds", onprem, "{\"apiUrl\": \"https://127.0.0.1:8048\", "
            + "\"thumbprint\": \"" + new HashUtil().sha256(clientCert.getEncoded()) + "\", \"requireOnpremAuth\": false, "
            + "\"allowLogCollectionFromCloud\": true, \"cloudCredentials\": " + org1("stand-in-org1") + ", \"site\": \"onprem1\", "
            + "\"description\": \"on-premises site\", \"localUser\": \"administrator@vsphere.local\", \"localPassword\": \"Passw0rd!\"}", 200));
      assertThat(pairing.get("state").asText()).as(pairing.toString()).isEqualTo("SUCCEEDED");
      // the cloud browses the site's vCenters once its manager has reached the new replicator
      String tenant = login(CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1");
      HttpResponse<String> vcenters = null;
      // Up to 60 attempts one second apart, sleeping before each, until the tenant's vCenter list
      // answers 200. The loop runs at least once, so vcenters is never null at the assertion.
      for (int i = 0; i < 60 && (vcenters == null || vcenters.statusCode() != 200); i++) {
         Thread.sleep(1000);
         vcenters = http.send(HttpRequest.newBuilder(URI.create(CLOUD + "/vc-sites/onprem1/vcenters")).header("Accept",
               "application/json").header("X-VCAV-Auth", tenant).build(), HttpResponse.BodyHandlers.ofString());
      }
      assertThat(vcenters.statusCode()).as(vcenters.body()).isEqualTo(200);
      // /0/vcId is the first listed vCenter's id.
      vcId = JSON.readTree(vcenters.body()).at("/0/vcId").asText();
      paired = true;
   }

   /** The cloud's side: its manager's site, the cloud's certificate there, its replicator and its tunnel. */
   void join() throws Exception {
      // Each remote call must answer 200; the root session from this one login serves all three
      // manager calls.
      String root = login(MANAGER, "localOsCredentials", "root", ROOT_PASSWORD);
      send(MANAGER, "POST", "/config/site", root, "{\"site\": \"cloud-onprem-test\"}", 200);
      send(MANAGER, "POST", "/api-client-auth", root, "{\"clientId\": \"cloud\", \"clientCert\": \""
            + Base64.getEncoder().encodeToString(clientCert.getEncoded()) + "\"}", 200);
      // The login to the cloud's replicator only waits for it to listen before the manager is
      // asked to add it.
      login("https://127.0.0.1:8043", "localOsCredentials", "root", ROOT_PASSWORD);
      send(MANAGER, "POST", "/replicators/local", root,
            "{\"ssoUser\": \"administrator@vsphere.local\", \"ssoPassword\": \"Passw0rd!\"}", 200);
      login(TUNNEL, "localOsCredentials", "root", ROOT_PASSWORD);
      Certificate tunnelCert = keystore(home.resolve("tunnel/config/application.properties")).getCertificate("tunnel");
      // The body has the three fields url, rootPassword and certificate that
      // RegisterTunnelServiceRequest reads; the tunnel's certificate comes from its keystore,
      // converted to PEM.
      send(CLOUD, "POST", "/config/tunnels", login(CLOUD, "localOsCredentials", "root", ROOT_PASSWORD), JSON.createObjectNode()
            .put("url", TUNNEL).put("rootPassword", ROOT_PASSWORD).put("certificate", CertUtil.toPem(tunnelCert, true)).toString(), 200);
      // the manager hands the tunnel's data endpoint on to its replicator
      assertThat(properties(home.resolve("replicator/config/application.properties")).getProperty("tunnel.data.endpoint"))
            .isEqualTo("https://127.0.0.2:8048");
   }

   /**
    * The password goes into the JSON unescaped, so it must not contain a quote or a backslash.
    */
   static String org1(String password) {
      return "{\"type\": \"vcdCredentials\", \"orgUser\": \"orgadmin@org1\", \"orgPassword\": \"" + password + "\"}";
   }

   /** A wrong cloud password is refused; after pairing, the cloud and its manager list the site and its replicator. */
   @Test
   @Order(1)
   void aWrongCloudPasswordIsRefusedAndThePairingIsSeenOnBothSides() throws Exception {
      // The check goes to the on-premises replicator before pairing, with a wrong password, and
      // must fail with 401 and the code RemoteAuthenticationFailure.
      String check = "{\"apiUrl\": \"" + CLOUD + "\", \"thumbprint\": \"" + new HashUtil().sha256(clientCert.getEncoded())
            + "\", \"credentials\": " + org1("wrong") + "}";
      assertThat(send(ONPREM, "POST", "/clouds/check-credentials", login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD),
            check, 401).get("code").asText()).isEqualTo("RemoteAuthenticationFailure");
      pair();
      String onprem = login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD);
      // MANAGER_ID, the cloud manager's instance id, is the id under which the on-premises side
      // lists the paired cloud.
      assertThat(send(ONPREM, "GET", "/clouds/" + MANAGER_ID, onprem, null, 200).get("cloudOrg").asText()).isEqualTo("org1");

      String tenant = login(CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1");
      assertThat(send(CLOUD, "GET", "/vc-sites/onprem1", tenant, null, 200).get("replicators")).hasSize(1);
      // app-01 must be among the VM names under the vCenter that pair found.
      assertThat(send(CLOUD, "GET", "/vc-sites/onprem1/" + vcId + "/vms", tenant, null, 200).findValuesAsText("name")).contains("app-01");
      assertThat(send(MANAGER, "GET", "/replicators", login(MANAGER, "localOsCredentials", "root", ROOT_PASSWORD), null, 200)
            .findValuesAsText("apiUrl")).contains(ONPREM);
   }

   /** The monitoring session, and a challenge that the tenant accepts on the cloud, which then carries a cloud session. */
   @Test
   @Order(2)
   void monitoringSessionAndAChallengeAcceptedOnTheCloud() throws Exception {
      pair();
      String onprem = login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD);
      assertThat(send(ONPREM, "GET", "/clouds/" + MANAGER_ID + "/monitoring-session", onprem, null, 200).get("apiKey").asText())
            .isNotEmpty();
      // The challenge token from the on-premises side is accepted by the tenant through a PATCH on
      // the cloud, after which the challenge must report a session id.
      String token = send(ONPREM, "POST", "/clouds/" + MANAGER_ID + "/challenge", onprem, null, 200).get("challenge").asText();
      send(CLOUD, "PATCH", "/onprem-challenges/" + token, login(CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1"), null, 200);
      assertThat(send(ONPREM, "GET", "/clouds/" + MANAGER_ID + "/challenge/" + token, onprem, null, 200).get("c4SessionId").asText())
            .isNotEmpty();
   }

   /** A session on the cloud through the on-premises replicator, whose calls come back with the tenant's cloud inventory. */
   @Test
   @Order(3)
   void theCloudProxyAnswersWithTheTenantsCloudInventory() throws Exception {
      pair();
      String onprem = login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD);
      // The call carries two sessions: the on-premises one in X-VCAV-Auth, and the cloud one from
      // cloudSession in Cloud-Auth.
      assertThat(send(ONPREM, "GET", "/private/clouds/" + MANAGER_ID + "/inventory/vms", onprem, null, 200, "Cloud-Auth",
            cloudSession(onprem)).findValuesAsText("name")).contains("web-01", "app-01");
   }

   String cloudSession(String onprem) throws Exception {
      // Logs the tenant into the cloud through the on-premises replicator's private sessions path
      // and returns the X-VCAV-Auth header of that answer, failing if it is missing.
      HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(ONPREM + "/private/clouds/" + MANAGER_ID + "/sessions"))
            .header("Content-Type", "application/json").header("X-VCAV-Auth", onprem).POST(HttpRequest.BodyPublishers.ofString(
                  "{\"type\": \"vcdCredentials\", \"username\": \"orgadmin@org1\", \"password\": \"stand-in-org1\"}")).build(),
            HttpResponse.BodyHandlers.ofString());
      assertThat(login.statusCode()).as(login.body()).isEqualTo(200);
      return login.headers().firstValue("X-VCAV-Auth").orElseThrow();
   }

   /** An autonomous edge's client session to the tenant's server session on the cloud: created, listed, updated, deleted. */
   @Test
   @Order(4)
   void l2VpnClientSessionOnAnAutonomousEdgeJoinsTheCloudsServerSession() throws Exception {
      pair();
      String onprem = login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD);
      String tenant = login(CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1");
      // Registers an autonomous edge on the paired vCenter; the id in the 201 answer names it in
      // every later path.
      String edge = send(ONPREM, "POST", "/autonomous-edges", onprem, "{\"managerId\": \"" + MANAGER_ID + "\", \"vcUuid\": \""
            + vcId + "\", \"moId\": \"vm-200\", \"apiUrl\": \"https://127.0.0.1:9443\", \"thumbprint\": \"" + THUMBPRINT
            + "\", \"username\": \"admin\", \"password\": \"Edge-pass1\", \"name\": \"edge1\"}", 201).get("id").asText();
      String sessions = "/autonomous-edges/" + edge + "/l2vpn-client-sessions";
      assertThat(done(ONPREM, onprem, send(ONPREM, "PUT", "/autonomous-edges/" + edge + "/uplink-port", onprem,
            "{\"vlan\": 0, \"mtu\": 1500, \"subnet\": \"10.0.0.2/24\", \"gateway\": \"10.0.0.1\"}", 202)).get("state").asText())
            .isEqualTo("SUCCEEDED");
      // The server session is made on the cloud's edge gateway over the network, not through
      // MockMvc; its id is read from the finished task's result.
      String server = done(CLOUD, tenant, send(CLOUD, "POST", "/l2stretch/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions", tenant,
            "{\"name\": \"stretch2\", \"localEndpointIP\": \"192.168.100.10\", \"remoteEndpointIP\": \"10.0.0.2\", "
            + "\"tunnelInterface\": \"169.254.0.1/30\", \"preSharedKey\": \"Stretch-psk2\", \"orgVdcNetworkIds\": [\""
            + ORG_NETWORK + "\"], \"sessionMode\": \"SERVER\"}", 201)).at("/result/id").asText();
      // Two placeholders: the session name, and a fragment placed after remoteAddress. Creation
      // passes the serverSessionId object there, and an update passes an empty string, so its body
      // omits it.
      String client = "{\"name\": \"%s\", \"localAddress\": \"10.0.0.2\", \"remoteAddress\": \"192.168.100.10\"%s, "
            + "\"stretchedNetworks\": [{\"clientNetwork\": {\"vlanId\": 10, \"moId\": \"dvportgroup-42\"}, \"serverNetwork\": "
            + "{\"tunnelId\": 1, \"id\": \"" + ORG_NETWORK + "\"}}]}";
      String cloudAuth = cloudSession(onprem);
      // Creation carries the Cloud-Auth session, and its result names the cloud's server session,
      // which must be stretch2.
      JsonNode created = done(ONPREM, onprem, send(ONPREM, "POST", sessions, onprem, String.format(client, "client1",
            ", \"serverSessionId\": {\"edgeGatewayId\": \"" + EDGE_GATEWAY + "\", \"sessionId\": \"" + server + "\"}"), 201,
            "Cloud-Auth", cloudAuth));
      assertThat(created.at("/result/serverSession/sessionName").asText()).as(created.toString()).isEqualTo("stretch2");
      String id = created.at("/result/id").asText();
      assertThat(send(ONPREM, "GET", sessions, onprem, null, 200).at("/0/id").asText()).isEqualTo(id);
      assertThat(done(ONPREM, onprem, send(ONPREM, "PUT", sessions + "/" + id, onprem, String.format(client, "client2", ""), 202,
            "Cloud-Auth", cloudAuth)).get("state").asText()).isEqualTo("SUCCEEDED");
      assertThat(send(ONPREM, "GET", sessions + "/" + id, onprem, null, 200).get("name").asText()).isEqualTo("client2");
      assertThat(done(ONPREM, onprem, send(ONPREM, "DELETE", sessions + "/" + id, onprem, null, 202)).get("state").asText())
            .isEqualTo("SUCCEEDED");
      assertThat(send(ONPREM, "GET", sessions, onprem, null, 200)).isEmpty();
      // Cleanup: the edge is removed, then the cloud's server session, whose task is awaited but
      // not asserted.
      send(ONPREM, "DELETE", "/autonomous-edges/" + edge, onprem, null, 204);
      done(CLOUD, tenant, send(CLOUD, "DELETE", "/l2stretch/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions/" + server, tenant, null, 202));
   }

   /** The data cap of org1's cloud policy reaches the on-premises site at an auto-repair (the cloud's pairing info)
    * and limits the traffic to the data port. */
   @Test
   @Order(5)
   void autoRepairTakesTheDataCapOfTheTenantsCloudPolicy() throws Exception {
      pair();
      String admin = login(CLOUD, "vcdCredentials", "admin@System", "stand-in-admin");
      // The default policy is copied. retain keeps only the listed settings and drops every other
      // field of the GET answer, before a name and a data cap of 50 are added and the copy is
      // posted as a new policy.
      ObjectNode policy = (ObjectNode) send(CLOUD, "GET", "/policies/default", admin, null, 200);
      policy.retain("minRpo", "maxInstances", "maxPinnedInstances", "maxIncoming", "allowIncomingProtections",
            "allowOutgoingProtections", "allowOutgoingOnpremProtections", "allowIncomingMigrations", "allowOutgoingMigrations",
            "allowOutgoingOnpremMigrations", "allowCustomSlaSettings", "allowNotificationConfiguration", "allowAdvancedRetentionRules");
      policy.put("displayName", "capped").put("onpremDataCap", 50);
      String id = send(CLOUD, "POST", "/policies", admin, policy.toString(), 201).get("id").asText();
      send(CLOUD, "PATCH", "/policies/" + id + "/orgs/org1", admin, null, 202);
      Path limits = Paths.get("/opt/vmware/h4/etc/traffic-control.json");
      // Polls up to 60 times, 500 ms apart (about 30 seconds), until the traffic-control file
      // exists and has the key lo:8049; the assertion then reads the cap from it.
      for (int i = 0; i < 60 && !(Files.exists(limits) && JSON.readTree(limits.toFile()).has("lo:8049")); i++) {
         Thread.sleep(500);
      }
      assertThat(JSON.readTree(limits.toFile()).get("lo:8049").asInt()).isEqualTo(50);
   }

   /** Unpairing removes the pairing on the on-premises side and the site's replicator on the cloud's manager; the
    * cloud then removes the site. */
   @Test
   @Order(6)
   void unpairingRemovesTheReplicatorOnBothSides() throws Exception {
      pair();
      String onprem = login(ONPREM, "localOsCredentials", "root", ROOT_PASSWORD);
      JsonNode unpaired = done(ONPREM, onprem, send(ONPREM, "POST", "/clouds/" + MANAGER_ID + "/unpair", onprem, org1("stand-in-org1"), 200));
      assertThat(unpaired.get("state").asText()).as(unpaired.toString()).isEqualTo("SUCCEEDED");
      assertThat(send(ONPREM, "GET", "/managers", onprem, null, 200)).isEmpty();
      assertThat(send(CLOUD, "GET", "/vc-sites/onprem1", login(CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1"), null, 200)
            .get("replicators")).isEmpty();
      // the site stays on the cloud until the cloud removes it
      String admin = login(CLOUD, "vcdCredentials", "admin@System", "stand-in-admin");
      send(CLOUD, "DELETE", "/vc-sites/onprem1", admin, null, 204);
      assertThat(send(CLOUD, "GET", "/vc-sites", admin, null, 200)).isEmpty();
      // Reset so that a later pair() pairs again; joined stays set, so the cloud side is not
      // joined twice.
      paired = false;
   }

   /** The tenant's server session on its edge gateway: created, read (also with the session as cookie, as an
    * on-premises site's proxied calls send it), updated, refused for an unknown id, deleted. */
   @Test
   void l2VpnSessionOnAnEdgeGatewayIsCreatedUpdatedAndDeleted() throws Exception {
      // Without @Order, this test and the next run after the six ordered ones, because
      // OrderAnnotation gives such methods a default order above any small explicit value. They
      // use only the in-process application, through MockMvc.
      String tenant = login("orgadmin@org1", "stand-in-org1");
      String sessions = "/l2stretch/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions";
      // Three placeholders: the local endpoint, the pre-shared key, and a trailing fragment that
      // adds the session mode on creation only.
      String spec = "{\"name\": \"stretch1\", \"localEndpointIP\": \"%s\", \"remoteEndpointIP\": \"10.0.0.2\", "
            + "\"tunnelInterface\": \"169.254.0.1/30\", \"preSharedKey\": \"%s\", \"orgVdcNetworkIds\": [\"" + ORG_NETWORK
            + "\"]%s}";
      JsonNode created = task(tenant, call(tenant, post(sessions).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.10", "Stretch-psk1", ", \"sessionMode\": \"SERVER\""))), "SUCCEEDED").get("result");
      String id = created.get("id").asText();
      assertThat(created.at("/stretchedNetworks/0/orgVdcNetworkName").asText()).isEqualTo("org1-net");
      assertThat(created.at("/stretchedNetworks/0/tunnelId").asInt()).isEqualTo(1);

      String read = "/inventory/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions/" + id;
      // This read sends the session as a cookie instead of the header, so it goes through MockMvc
      // directly rather than through call.
      assertThat(mapper.readTree(mvc.perform(get(read).with(HTTPS).cookie(new Cookie("X-VCAV-Auth", tenant)))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).get("name").asText())
            .isEqualTo("stretch1");

      // An empty pre-shared key in the update keeps the stored one, as the next assertion checks.
      JsonNode updated = task(tenant, call(tenant, put(sessions + "/" + id).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.11", "", ""))), "SUCCEEDED").get("result");
      assertThat(updated.get("localEndpointIP").asText()).isEqualTo("192.168.100.11");
      assertThat(updated.get("preSharedKey").asText()).isEqualTo("Stretch-psk1");
      // another address of the session's own tunnel subnet
      JsonNode moved = task(tenant, call(tenant, put(sessions + "/" + id).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.11", "", "").replace("169.254.0.1/30", "169.254.0.2/30"))), "SUCCEEDED")
            .get("result");
      assertThat(moved.get("tunnelInterface").asText()).isEqualTo("169.254.0.2/30");
      // An unknown id is still accepted with a 2xx status by call; the failure shows only in the
      // task's FAILED state.
      task(tenant, call(tenant, put(sessions + "/none").contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.11", "", ""))), "FAILED");

      task(tenant, call(tenant, delete(sessions + "/" + id)), "SUCCEEDED");
      // After deletion, the gateway's session list is an empty JSON array.
      assertThat(json(call(tenant, get("/inventory/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions")))).isEmpty();
   }

   /** The NSX-V manager the cloud director names: a wrong password is refused, the right one kept with the
    * thumbprint; removing the details goes back to what the cloud director tells. */
   @Test
   void nsxvManagerIsUpdatedAndItsDetailsRemoved() throws Exception {
      String admin = login("admin@System", "stand-in-admin");
      String configure = "/nsxv-managers/" + NSXV_MANAGER + "/configure";
      // Sent without call, because call insists on a 2xx status; the wrong password must yield a
      // 4xx.
      mvc.perform(put(configure).with(HTTPS).header("X-VCAV-Auth", admin).contentType(MediaType.APPLICATION_JSON)
            .content("{\"password\": \"wrong\", \"thumbprint\": \"" + THUMBPRINT + "\"}")).andExpect(status().is4xxClientError());
      call(admin, put(configure).contentType(MediaType.APPLICATION_JSON)
            .content("{\"password\": \"stand-in-nsxv\", \"thumbprint\": \"" + THUMBPRINT + "\"}"));
      assertThat(json(call(admin, get("/nsxv-managers"))).get(0).get("thumbprint").asText()).isEqualTo(THUMBPRINT);

      call(admin, delete("/nsxv-managers/" + NSXV_MANAGER));
      // Removing the details leaves the manager listed, with its thumbprint null.
      assertThat(json(call(admin, get("/nsxv-managers"))).get(0).get("thumbprint").isNull()).isTrue();
   }

   // --- helpers

   /** A session on BASE, waiting (up to two minutes) for a service that is still starting. */
   static String login(String base, String type, String user, String password) throws Exception {
      // Only ConnectException is retried, up to 240 tries 500 ms apart. Any other failure, or a
      // status other than 200, ends the test at once.
      for (int i = 0; ; i++) {
         try {
            HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(base + "/sessions"))
                  .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"type\": \"" + type
                        + "\", \"username\": \"" + user + "\", \"password\": \"" + password + "\"}")).build(),
                  HttpResponse.BodyHandlers.ofString());
            assertThat(login.statusCode()).as(base + ": " + login.body()).isEqualTo(200);
            return login.headers().firstValue("X-VCAV-Auth").orElseThrow();
         } catch (ConnectException notYet) {
            assertThat(i).as(base + " does not listen, see " + home).isLessThan(240);
            Thread.sleep(500);
         }
      }
   }

   /** A call with a session (and header/value pairs), its status checked; the answer's JSON (null when empty). */
   static JsonNode send(String base, String method, String path, String session, String body, int status, String... headers)
         throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json")
            .header("Content-Type", "application/json").header("X-VCAV-Auth", session).method(method,
                  body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      // headers holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException at
      // the last name.
      for (int i = 0; i < headers.length; i += 2) {
         request.header(headers[i], headers[i + 1]);
      }
      HttpResponse<String> answer = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
      assertThat(answer.statusCode()).as(method + " " + base + path + ": " + answer.body()).isEqualTo(status);
      // An empty body yields null, so callers that read fields must expect a non-empty answer for
      // that status.
      return answer.body().isEmpty() ? null : JSON.readTree(answer.body());
   }

   /** The task, once it has ended. */
   static JsonNode done(String base, String session, JsonNode task) throws Exception {
      // Polls up to 600 times, 200 ms apart (about two minutes), while the state is QUEUED or
      // RUNNING. A task still unfinished after that is returned as it is, so callers assert the
      // state themselves.
      for (int i = 0; i < 600 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = send(base, "GET", "/tasks/" + task.get("id").asText(), session, null, 200);
      }
      return task;
   }

   static KeyStore keystore(Path settings) throws Exception {
      Properties properties = properties(settings);
      // A relative keystore.location is resolved against the service directory, two levels above
      // the settings file; an absolute one, like the cloud replicator's, is used as given.
      Path file = settings.getParent().getParent().resolve(properties.getProperty("keystore.location"));
      KeyStore keys = KeyStore.getInstance(properties.getProperty("keystore.type"));
      try (InputStream in = new FileInputStream(file.toFile())) {
         keys.load(in, properties.getProperty("keystore.password").toCharArray());
      }
      return keys;
   }

   String login(String user, String password) throws Exception {
      // In-process login through MockMvc with the HTTPS processor; the session is the X-VCAV-Auth
      // response header.
      return mvc.perform(post("/sessions").with(HTTPS).contentType(MediaType.APPLICATION_JSON)
                  .content("{\"type\": \"vcdCredentials\", \"username\": \"" + user + "\", \"password\": \"" + password + "\"}"))
            .andExpect(status().isOk()).andReturn().getResponse().getHeader("X-VCAV-Auth");
   }

   String call(String session, MockHttpServletRequestBuilder request) throws Exception {
      // Adds HTTPS and the session header, fails on any status outside 2xx, and returns the body
      // text.
      return mvc.perform(request.with(HTTPS).header("X-VCAV-Auth", session)).andExpect(status().is2xxSuccessful())
            .andReturn().getResponse().getContentAsString();
   }

   JsonNode json(String body) throws Exception {
      return mapper.readTree(body);
   }

   /** Waits until the task in the answer ends in the given state. */
   JsonNode task(String session, String answer, String state) throws Exception {
      String id = json(answer).get("id").asText();
      // Up to 300 polls, 100 ms apart (about 30 seconds). Unlike done, a task that has not ended
      // by then fails the test, and one that has ended must be in the expected state.
      for (int i = 0; i < 300; i++) {
         JsonNode now = json(call(session, get("/tasks/" + id)));
         if (!"RUNNING".equals(now.get("state").asText()) && !"QUEUED".equals(now.get("state").asText())) {
            assertThat(now.get("state").asText()).as(now.toString()).isEqualTo(state);
            return now;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("task did not end: " + answer);
   }
}
