package com.vmware.h4.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;

import java.io.FileInputStream;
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
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A provider adds a replicator through the cloud (POST /replicators), which its local manager pairs in one step;
 * GET /config/manager then lists it. The cloud is configured from behind its licence check, as ConfigController
 * does after it. The local manager (010's jar) and the replicator (012's start script, with the keystore the
 * setup command made for the local replicator) run beside it on databases of their own.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CloudReplicatorRegistrationTest {

   static final String PORT = "18047";
   static final String SITE = "cloud-reg";
   static final String MANAGER = "https://127.0.0.1:8044";
   static final String REPLICATOR = "https://127.0.0.1:8043";
   static final String ROOT_PASSWORD = System.getProperty("h4.root.password", "h4appliance-root1");
   static final ObjectMapper JSON = new ObjectMapper();
   static HttpClient http;
   static Path home;
   static Process manager;
   static Process replicator;

   @Autowired
   ConfigService configService;

   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   static void fresh(String database) throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
         s.execute("CREATE DATABASE " + database);
      }
   }

   /** A service's shipped settings in a folder of its own, with its own database and the given lines. */
   static Path settings(String shipped, String name, String database, String own) throws Exception {
      fresh(database);
      Path config = Files.createDirectories(home.resolve(name).resolve("config"));
      Files.copy(Paths.get(shipped), config.resolve("application.properties"));
      Files.writeString(config.resolve("application.properties"),
            "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + database + "\n" + own, StandardOpenOption.APPEND);
      return config.resolve("application.properties");
   }

   @BeforeAll
   static void startServices() throws Exception {
      home = Files.createTempDirectory("h4cloud-reg");
      Path cloud = settings("config/application.properties", "cloud", "h4cloud_reg", "");
      for (String folder : new String[] {"backup", "restore", "support"}) {
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               Files.createDirectories(home.resolve("cloud").resolve(folder)).toString());
      }
      System.setProperty("h4.config.folder", cloud.getParent().toString());
      System.setProperty("spring.config.location", cloud.toString());
      System.setProperty("http.endpoint.port", "18087");
      System.setProperty("https.endpoint.port", PORT);
      System.setProperty("api.port", "18444");
      System.setProperty("logging.file.name", home.resolve("cloud/cloud.log").toString());
      InitDatabaseSchema.main(new String[] {cloud.toString()});
      // the schema tool's own setting; the service runs on the schema as it is
      System.clearProperty("spring.jpa.hibernate.ddl-auto");

      StringBuilder own = new StringBuilder("logging.file.name=").append(home.resolve("manager/manager.log")).append('\n');
      for (String folder : new String[] {"backup", "restore", "diagnostics.bundle", "rrdb"}) {
         own.append(folder).append(".folder=").append(Files.createDirectories(home.resolve("manager").resolve(folder))).append('\n');
      }
      Files.copy(Paths.get("../010_manager/config/logback.xml"), Files.createDirectories(home.resolve("manager/config")).resolve("logback.xml"));
      own.append("logging.config=").append(home.resolve("manager/config/logback.xml")).append('\n');
      settings("../010_manager/config/application.properties", "manager", "h4manager_cloudreg", own.toString());
      String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
      String jar = Paths.get(System.getProperty("h4.manager.jar", "../010_manager/target/010_manager-1.0.0.jar"))
            .toAbsolutePath().normalize().toString();
      Process init = new ProcessBuilder(java, "-Dloader.main=com.vmware.h4.manager.InitDatabaseSchema", "-jar", jar,
            "config/application.properties").directory(home.resolve("manager").toFile()).redirectErrorStream(true)
            .redirectOutput(home.resolve("manager/init.out").toFile()).start();
      assertEquals(0, init.waitFor(), "manager schema tool, see " + home.resolve("manager/init.out"));
      manager = new ProcessBuilder(java, "-Xmx700m", "-jar", jar).directory(home.resolve("manager").toFile())
            .redirectErrorStream(true).redirectOutput(home.resolve("manager/manager.out").toFile()).start();

      settings("../012_replicator/config/application.properties", "replicator", "h4replicator_cloudreg",
            "keystore.location=/opt/vmware/h4/replicator/config/replicator.p12\n");
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", home.resolve("replicator").toString())
            .redirectErrorStream(true).redirectOutput(home.resolve("replicator/replicator.out").toFile());
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx700m");
      replicator = run.start();

      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] {new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) { }
         public void checkServerTrusted(X509Certificate[] chain, String authType) { }
         public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      http = HttpClient.newBuilder().sslContext(ssl).build();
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

   static HttpResponse<String> call(String base, String method, String path, String session, Object body)
         throws Exception {
      HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
      if (session != null) {
         req.header("X-VCAV-Auth", session);
      }
      return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
   }

   static JsonNode json(HttpResponse<String> response) throws Exception {
      return JSON.readTree(response.body());
   }

   /** A session on a service that is still starting: waits until it listens. */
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

   /** SHA-256 thumbprint of the certificate the setup command wrote as guest info. */
   static String thumbprint(String guestInfo) throws Exception {
      try (InputStream in = new FileInputStream("/opt/vmware/h4/guestinfo/" + guestInfo)) {
         byte[] hash = MessageDigest.getInstance("SHA-256")
               .digest(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
         StringBuilder hex = new StringBuilder();
         for (byte b : hash) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
         }
         return hex.toString();
      }
   }

   /** What ConfigController does after its licence check: site, cloud director and lookup service. */
   void configure() throws Exception {
      SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
      SessionHolder.set("cloud-reg-setup");
      try {
         configService.configSite(new ConfigureSiteRequest(SITE, "cloud registration test"));
         configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
         configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
               JSON.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText()));
      } finally {
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
   }

   @Test
   void aReplicatorAddedThroughTheCloudIsPairedByItsManagerAndAWrongRootPasswordIsRefused() throws Exception {
      configure();
      String root = login(MANAGER, "localOsCredentials", "root", ROOT_PASSWORD, manager);
      assertEquals(200, call(MANAGER, "POST", "/config/site", root, JSON.createObjectNode().put("site", SITE)).statusCode());
      assertEquals(200, call(MANAGER, "POST", "/api-client-auth", root, JSON.createObjectNode().put("clientId", "cloud")
            .put("clientCert", Base64.getEncoder().encodeToString(clientCert.getEncoded()))).statusCode());
      login(REPLICATOR, "localOsCredentials", "root", ROOT_PASSWORD, replicator);
      String provider = login("https://127.0.0.1:" + PORT, "vcdCredentials", "admin@System", "stand-in-admin", null);

      ObjectNode request = JSON.createObjectNode().put("description", "through the cloud").put("apiUrl", REPLICATOR)
            .put("apiThumbprint", thumbprint("replicator.certificate")).put("rootPassword", "wrong-password")
            .put("ssoUser", "administrator@vsphere.local").put("ssoPassword", "Passw0rd!");
      HttpResponse<String> refused = call("https://127.0.0.1:" + PORT, "POST", "/replicators", provider, request);
      assertEquals("InvalidCredentials", json(refused).get("code").asText(), refused.body());

      request.put("rootPassword", ROOT_PASSWORD);
      JsonNode added = json(call("https://127.0.0.1:" + PORT, "POST", "/replicators", provider, request));
      assertEquals("4.7", added.get("apiVersion").asText(), added.toString());
      JsonNode listed = json(call("https://127.0.0.1:" + PORT, "GET", "/config/manager", provider, null)).get("replicators");
      assertEquals(1, listed.size(), listed.toString());
      assertEquals(added.get("id"), listed.get(0).get("id"));
      assertEquals("through the cloud", listed.get(0).get("description").asText());
   }
}
