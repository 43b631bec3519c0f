package com.vmware.h4.replicator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The replicator as its start command runs it: the shipped settings file (with this run's folders and
 * a fresh keystore), InitDatabaseSchema on database h4replicator, then Application with the
 * virtualization manager stand-in's inventory. Needs the setup command (stubs/appliance/setup.sh) for
 * the appliance tool stand-ins and the root password.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class ReplicatorServiceTest {
   static final String ROOT_PASSWORD = System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1");
   static final Properties SETTINGS = new Properties();

   static {
      try {
         Path home = Files.createTempDirectory("h4replicator");
         try (InputStream in = new FileInputStream("config/application.properties")) {
            SETTINGS.load(in);
         }
         Path config = Files.createDirectories(home.resolve("config"));
         for (String folder : new String[] {"backup", "restore", "diagnostics.bundle"}) {
            SETTINGS.setProperty(folder + ".folder", home.resolve(folder).toString());
         }
         SETTINGS.setProperty("keystore.location", config.resolve("replicator.p12").toString());
         SETTINGS.setProperty("hbr.cert.location", config.resolve("hbrsrv.pem").toString());
         SETTINGS.remove("logging.file.name");
         String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
         run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
               "-storetype", SETTINGS.getProperty("keystore.type"), "-alias", SETTINGS.getProperty("keystore.alias"),
               "-keystore", SETTINGS.getProperty("keystore.location"),
               "-storepass", SETTINGS.getProperty("keystore.password"),
               "-keypass", SETTINGS.getProperty("keystore.keypassword"),
               "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost");
         run(keytool, "-exportcert", "-rfc", "-alias", SETTINGS.getProperty("keystore.alias"),
               "-keystore", SETTINGS.getProperty("keystore.location"),
               "-storepass", SETTINGS.getProperty("keystore.password"),
               "-file", SETTINGS.getProperty("hbr.cert.location"));
         try (OutputStream out = new FileOutputStream(config.resolve("application.properties").toFile())) {
            SETTINGS.store(out, null);
         }
         System.setProperty("h4.config.folder", config.toString());
         System.setProperty("spring.config.additional-location", "file:" + config + "/");
         InitDatabaseSchema.main(new String[] {config.resolve("application.properties").toString()});
      } catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   @Autowired
   MockMvc mvc;

   @Autowired
   ObjectMapper mapper;

   String auth;

   @BeforeEach
   void login() throws Exception {
      auth = mvc.perform(post("/sessions").secure(true).contentType(MediaType.APPLICATION_JSON)
                  .content(login(ROOT_PASSWORD)))
            .andExpect(status().isOk())
            .andReturn().getResponse().getHeader("X-VCAV-Auth");
   }

   @Test
   void loginGivesATokenAndRefusesAWrongPassword() throws Exception {
      assertThat(auth).isNotBlank();
      mvc.perform(post("/sessions").secure(true).contentType(MediaType.APPLICATION_JSON).content(login("wrong")))
            .andExpect(status().isUnauthorized());
      mvc.perform(get("/tasks").secure(true)).andExpect(status().isUnauthorized());
   }

   @Test
   void aboutNamesTheReplicator() throws Exception {
      JsonNode about = json(call(get("/diagnostics/about")));
      assertThat(about.get("instanceId").asText()).isEqualTo(SETTINGS.getProperty("instance.uuid"));
   }

   // --- helpers

   MockHttpServletRequestBuilder auth(MockHttpServletRequestBuilder request) {
      return request.secure(true).header("X-VCAV-Auth", auth);
   }

   String call(MockHttpServletRequestBuilder request) throws Exception {
      return mvc.perform(auth(request)).andExpect(status().is2xxSuccessful())
            .andReturn().getResponse().getContentAsString();
   }

   JsonNode json(String body) throws Exception {
      return mapper.readTree(body);
   }

   /** Waits until the task ends and checks that it succeeded. */
   JsonNode finished(JsonNode task) throws Exception {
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
      return "{\"type\": \"localOsCredentials\", \"username\": \"root\", \"password\": \"" + password + "\"}";
   }

   static void run(String... command) throws Exception {
      Process p = new ProcessBuilder(command).inheritIO().start();
      if (p.waitFor() != 0) {
         throw new IllegalStateException("Failed: " + String.join(" ", command));
      }
   }
}
