package com.vmware.h4.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.api.model.configuration.ConfigureSiteRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureVcdRequest;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.security.SecurityConst;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The cloud's side of the on-premises jobs: L2 VPN sessions on a tenant's edge gateway and the NSX-V managers,
 * through Application from its shipped settings on database h4cloud_onprem_test, configured behind the licence
 * check as ConfigService is called after it, against the cloud director and network manager stand-ins.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class CloudOnpremJobsTest {
   static final RequestPostProcessor HTTPS = request -> {
      request.setScheme("https");
      request.setSecure(true);
      request.setServerPort(8443);
      return request;
   };
   static final String EDGE_GATEWAY = "20000000-0000-4000-8000-000000000001";
   static final String ORG_NETWORK = "10000000-0000-4000-8000-000000000001";
   static final String NSXV_MANAGER = "b0000000-0000-4000-8000-000000000001";
   static final String THUMBPRINT = String.join(":", Collections.nCopies(32, "AB"));
   static boolean configured;

   @Autowired
   MockMvc mvc;

   @Autowired
   ObjectMapper mapper;

   @Autowired
   ConfigService configService;

   @BeforeAll
   static void freshServiceSettings() throws Exception {
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
           Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS h4cloud_onprem_test");
         s.execute("CREATE DATABASE h4cloud_onprem_test");
      }
      Path dir = Files.createTempDirectory("h4cloud-onprem");
      Path settings = Files.createDirectories(dir.resolve("config")).resolve("application.properties");
      Files.copy(Paths.get("config/application.properties"), settings);
      Files.writeString(settings, "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4cloud_onprem_test\n",
            StandardOpenOption.APPEND);
      for (String folder : new String[] {"backup", "restore", "support"}) {
         System.setProperty(folder.equals("support") ? "diagnostics.bundle.folder" : folder + ".folder",
               Files.createDirectories(dir.resolve(folder)).toString());
      }
      System.setProperty("h4.config.folder", dir.resolve("config").toString());
      System.setProperty("spring.config.location", settings.toString());
      System.setProperty("logging.file.name", dir.resolve("cloud.log").toString());
      InitDatabaseSchema.main(new String[] {settings.toString()});
      System.clearProperty("spring.jpa.hibernate.ddl-auto");
   }

   /** What POST /config/site, /config/vcloud and /config/lookup-service do after their licence check. */
   @BeforeEach
   void configure() throws Exception {
      if (configured) {
         return;
      }
      SecurityContextHolder.getContext().setAuthentication(SecurityConst.SYSTEM_AUTH);
      SessionHolder.set("cloud-onprem-test-setup");
      try {
         configService.configSite(new ConfigureSiteRequest("cloud-onprem-test", "cloud on-premises jobs test"));
         configService.configVcd(new ConfigureVcdRequest("https://127.0.0.1:8443/api", "", "admin@System", "stand-in-admin"));
         configService.setLookupServiceSso(new ConfigureLsRequest("https://127.0.0.1:7444/lookupservice/sdk",
               mapper.readTree(getClass().getResource("/vc-inventory.json")).at("/lookupService/thumbprint").asText()));
      } finally {
         SessionHolder.clear();
         SecurityContextHolder.clearContext();
      }
      configured = true;
   }

   /** The tenant's server session on its edge gateway: created, read (also with the session as cookie, as an
    * on-premises site's proxied calls send it), updated, refused for an unknown id, deleted. */
   @Test
   void l2VpnSessionOnAnEdgeGatewayIsCreatedUpdatedAndDeleted() throws Exception {
      String tenant = login("orgadmin@org1", "stand-in-org1");
      String sessions = "/l2stretch/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions";
      String spec = "{\"name\": \"stretch1\", \"localEndpointIP\": \"%s\", \"remoteEndpointIP\": \"10.0.0.2\", "
            + "\"tunnelInterface\": \"169.254.0.1/30\", \"preSharedKey\": \"%s\", \"orgVdcNetworkIds\": [\"" + ORG_NETWORK
            + "\"]%s}";
      JsonNode created = task(tenant, call(tenant, post(sessions).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.10", "Stretch-psk1", ", \"sessionMode\": \"SERVER\""))), "SUCCEEDED").get("result");
      String id = created.get("id").asText();
      assertThat(created.at("/stretchedNetworks/0/orgVdcNetworkName").asText()).isEqualTo("org1-net");
      assertThat(created.at("/stretchedNetworks/0/tunnelId").asInt()).isEqualTo(1);

      String read = "/inventory/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions/" + id;
      assertThat(mapper.readTree(mvc.perform(get(read).with(HTTPS).cookie(new Cookie("X-VCAV-Auth", tenant)))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).get("name").asText())
            .isEqualTo("stretch1");

      JsonNode updated = task(tenant, call(tenant, put(sessions + "/" + id).contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.11", "", ""))), "SUCCEEDED").get("result");
      assertThat(updated.get("localEndpointIP").asText()).isEqualTo("192.168.100.11");
      assertThat(updated.get("preSharedKey").asText()).isEqualTo("Stretch-psk1");
      task(tenant, call(tenant, put(sessions + "/none").contentType(MediaType.APPLICATION_JSON)
            .content(String.format(spec, "192.168.100.11", "", ""))), "FAILED");

      task(tenant, call(tenant, delete(sessions + "/" + id)), "SUCCEEDED");
      assertThat(json(call(tenant, get("/inventory/edge-gateways/" + EDGE_GATEWAY + "/l2vpn-sessions")))).isEmpty();
   }

   /** The NSX-V manager the cloud director names: a wrong password is refused, the right one kept with the
    * thumbprint; removing the details goes back to what the cloud director tells. */
   @Test
   void nsxvManagerIsUpdatedAndItsDetailsRemoved() throws Exception {
      String admin = login("admin@System", "stand-in-admin");
      String configure = "/nsxv-managers/" + NSXV_MANAGER + "/configure";
      mvc.perform(put(configure).with(HTTPS).header("X-VCAV-Auth", admin).contentType(MediaType.APPLICATION_JSON)
            .content("{\"password\": \"wrong\", \"thumbprint\": \"" + THUMBPRINT + "\"}")).andExpect(status().is4xxClientError());
      call(admin, put(configure).contentType(MediaType.APPLICATION_JSON)
            .content("{\"password\": \"stand-in-nsxv\", \"thumbprint\": \"" + THUMBPRINT + "\"}"));
      assertThat(json(call(admin, get("/nsxv-managers"))).get(0).get("thumbprint").asText()).isEqualTo(THUMBPRINT);

      call(admin, delete("/nsxv-managers/" + NSXV_MANAGER));
      assertThat(json(call(admin, get("/nsxv-managers"))).get(0).get("thumbprint").isNull()).isTrue();
   }

   // --- helpers

   String login(String user, String password) throws Exception {
      return mvc.perform(post("/sessions").with(HTTPS).contentType(MediaType.APPLICATION_JSON)
                  .content("{\"type\": \"vcdCredentials\", \"username\": \"" + user + "\", \"password\": \"" + password + "\"}"))
            .andExpect(status().isOk()).andReturn().getResponse().getHeader("X-VCAV-Auth");
   }

   String call(String session, MockHttpServletRequestBuilder request) throws Exception {
      return mvc.perform(request.with(HTTPS).header("X-VCAV-Auth", session)).andExpect(status().is2xxSuccessful())
            .andReturn().getResponse().getContentAsString();
   }

   JsonNode json(String body) throws Exception {
      return mapper.readTree(body);
   }

   /** Waits until the task in the answer ends in the given state. */
   JsonNode task(String session, String answer, String state) throws Exception {
      String id = json(answer).get("id").asText();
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
