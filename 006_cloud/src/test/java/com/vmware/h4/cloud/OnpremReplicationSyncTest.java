package com.vmware.h4.cloud;

import static com.vmware.h4.cloud.CloudReplicationTest.call;
import static com.vmware.h4.cloud.CloudReplicationTest.json;
import static com.vmware.h4.cloud.CloudReplicationTest.login;
import static com.vmware.h4.cloud.CloudReplicationTest.succeeded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.replication.VappReplicationServiceFactory;
import com.vmware.h4.cloud.replication.VmReplicationServiceFactory;
import com.vmware.h4.cloud.security.VcloudCredsAuthenticationProvider;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.util.CertUtil;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Replications between the cloud site of CloudReplicationTest (its cloud, manager and replicator) and an on-premises
 * appliance as the README starts it: the cloud's tunnel on 127.0.0.2, the on-premises tunnel on 127.0.0.3 and replicator
 * (profile onprem, lwd address 127.0.0.4) paired with the cloud. An instance travels host → traffic proxy → tunnel (by
 * server name) → the other site's traffic proxy → its replication server, which lists it; the setup command's traffic
 * proxy stand-in serves both appliances.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class OnpremReplicationSyncTest {
   /**
    * The on-premises replicator's API; 8143 is the https.endpoint.port written into its settings
    * in startServices.
    */
   static final String ONPREM = "https://127.0.0.1:8143";
   /**
    * Must match the address and https.endpoint.port that startServices gives the on-premises
    * tunnel.
    */
   static final String ONPREM_TUNNEL = "https://127.0.0.3:8147";
   /**
    * The site name the pairing gives the replicator; the cloud's /vc-sites paths and the
    * replication specs use the same name.
    */
   static final String ONPREM_SITE = "onprem1";
   /**
    * Used both as the lookup-service SSO credentials and as the local credentials of the pairing
    * request.
    */
   static final String VC_USER = "administrator@vsphere.local";
   static final String VC_PASSWORD = "Passw0rd!";
   /**
    * Set in startServices; pairedTenant reads the replicator's settings and keystore from here and
    * writes its hosts file here.
    */
   static Path onpremHome;
   /**
    * Kept so that stopServices can end the replicator; null if startServices failed before
    * starting it.
    */
   static Process onprem;

   /**
    * The cloud's beans from this test's Spring context; cloudSite copies them, and the ones below,
    * into a CloudReplicationTest built outside Spring.
    */
   @Autowired
   ConfigService configService;

   @Autowired
   VcloudCredsAuthenticationProvider vcloudLogin;

   @Autowired
   SessionRepo sessionRepo;

   @Autowired
   VmReplicationServiceFactory vmReplications;

   @Autowired
   VappReplicationServiceFactory vappReplications;

   /**
    * Its SHA-256 thumbprint is what the on-premises replicator is told to expect from the cloud's
    * API at pairing.
    */
   @Autowired
   @Qualifier("clientCert")
   X509Certificate clientCert;

   /**
    * Sets up a tunnel service in its own folder under CloudReplicationTest.home and returns that
    * folder. It builds the settings lines, gives the tunnel a new database, runs the schema tool
    * to completion and then starts the service without waiting for it. For example, name
    * "onpremtunnel" gives the folder onpremtunnel and the database h4onpremtunnel_repl.
    */
   static Path tunnel(String name, String own) throws Exception {
      Path dir = Files.createDirectories(CloudReplicationTest.home.resolve(name));
      // The given lines come first, so a non-empty own must end with a newline, or its last line
      // runs into instance.uuid; each call gets a new random instance id.
      StringBuilder folders = new StringBuilder(own).append("\ninstance.uuid=").append(UUID.randomUUID());
      for (String folder : new String[] {"tnexus.db", "backup", "restore", "diagnostics.bundle"}) {
         folders.append('\n').append(folder).append(".folder=").append(Files.createDirectories(dir.resolve(folder)));
      }
      // The database name built here is the same one the datasource URL below points at.
      SiteJoinTest.freshDatabase("h4" + name + "_repl");
      SiteJoinTest.settings(dir, "../015_tunnel/settings/application.properties", folders + "\nlogging.file.name="
            + dir.resolve("tunnel.log") + "\nspring.datasource.url=jdbc:postgresql://127.0.0.1:5432/h4" + name + "_repl");
      String jar = SiteJoinTest.jar("h4.tunnel.jar", "../015_tunnel/target/015_tunnel-1.0.0.jar");
      // The schema tool must exit with 0 before the tunnel starts on that schema; its output goes
      // to init.out in the folder.
      assertEquals(0, SiteJoinTest.start(dir, "init.out", SiteJoinTest.java(), "-Dloader.main=com.vmware.h4.tunnel.InitDatabaseSchema",
            "-jar", jar, "config/application.properties").waitFor());
      // The tunnel process is neither waited for nor kept here.
      SiteJoinTest.start(dir, "tunnel.out", SiteJoinTest.java(), "-Xmx400m", "-jar", jar);
      return dir;
   }

   /** The cloud site, its tunnel, the on-premises tunnel and replicator (README, "On-premises replicator"). */
   @BeforeAll
   static void startServices() throws Exception {
      // the tunnels' certificates name other addresses than theirs (setup command)
      System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
      // Must come first: the cloud site's start sets CloudReplicationTest.home, which tunnel() and
      // onpremHome resolve against.
      CloudReplicationTest.startServices();
      // the routes of the cloud's tunnel name the cloud's ports of its settings file
      Files.writeString(CloudReplicationTest.home.resolve("cloud/config/application.properties"), "\nhttp.endpoint.port=18089\n"
            + "https.endpoint.port=18049\napi.port=18449\n", java.nio.file.StandardOpenOption.APPEND);
      // The cloud's tunnel runs on the shipped settings plus the generated lines only.
      tunnel("tunnel", "");
      // The on-premises tunnel gets its own address and ports so that both tunnels can listen on
      // one machine; its keystore, named here, is created by keytool below.
      Path onpremTunnel = tunnel("onpremtunnel", "server.address=127.0.0.3\nhttps.endpoint.address=127.0.0.3\n"
            + "tunnel.endpoint.address=127.0.0.3\nhttp.endpoint.port=8187\nhttps.endpoint.port=8147\napi.port=8542\n"
            + "tunnel.endpoint.port=8148\ntnexus.listen.port=8148\ntnexus.listen.extra.port=8049\nkeystore.location=" + CloudReplicationTest.home.resolve("onpremtunnel/keystore.p12"));
      // Read back to find the keystore.location that tunnel() wrote into the settings.
      Properties tunnelSettings = SiteJoinTest.properties(onpremTunnel.resolve("config/application.properties"));
      assertEquals(0, SiteJoinTest.start(onpremTunnel, "keytool.out", Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-noprompt", "-alias", "tunnel", "-keyalg", "RSA", "-dname", "CN=127.0.0.3, OU=tunnel", "-ext",
            "SAN=IP:127.0.0.3", "-storetype", "PKCS12", "-keystore", tunnelSettings.getProperty("keystore.location"),
            "-storepass", "h4-tunnel-keystore", "-keypass", "h4-tunnel-keystore").waitFor());

      // The replicator's folder; the start script below gets it as its argument.
      onpremHome = CloudReplicationTest.home.resolve("onprem");
      // its replication data reaches the cloud through its tunnel's data port (8049), and the cloud's through the tunnels by its
      // traffic proxy's server name
      UUID instance = UUID.randomUUID();
      String own = "instance.uuid=" + instance + "\nhttps.endpoint.port=8143\nhttp.endpoint.port=8183\napi.port=8540\n"
            + "lwd.ip.address=127.0.0.4\nlwd.public.address=lw-" + instance + ".tnexus.io\nlwd.public.port=8048\n"
            + "tunnel.data.endpoint=https://127.0.0.3:8148\nvc.inventory.file=" + Paths.get("../012_replicator/config/vc-inventory-onprem.json").toAbsolutePath().normalize()
            + "\nvc.state.file=" + onpremHome.resolve("vc-state.json")
            + "\nspring.profiles.active=onprem\ntunnel.id=" + UUID.randomUUID() + "\ntunnel.url=" + ONPREM_TUNNEL
            + "\ntunnel.certificate=" + CertUtil.toPem(SiteJoinTest.certificate(tunnelSettings), true).replace("\n", "\\n") + "\n";
      // Writes the replicator's settings with its own database, h4onprem_repl, and the lines
      // above.
      CloudReplicationTest.settings("../012_replicator/config/application.properties", "onprem", "h4onprem_repl", own);
      ProcessBuilder run = new ProcessBuilder("bash", "../012_replicator/run-replicator.sh", onpremHome.toString())
            .redirectErrorStream(true).redirectOutput(onpremHome.resolve("replicator.out").toFile());
      // JAVA_TOOL_OPTIONS reaches the JVM that the script starts. It points name lookup at a hosts
      // file that does not exist yet; pairedTenant writes it before the pairing.
      run.environment().put("JAVA_TOOL_OPTIONS", "-Xmx600m -Djdk.net.hosts.file=" + onpremHome.resolve("hosts"));
      onprem = run.start();
   }

   @AfterAll
   static void stopServices() throws Exception {
      if (onprem != null) {
         onprem.destroy();
         // Gives the replicator up to 90 s to end on its own, then kills it and waits for it to be
         // gone.
         if (!onprem.waitFor(90, java.util.concurrent.TimeUnit.SECONDS)) {
            onprem.destroyForcibly().waitFor();
         }
      }
      // Stops in this order: the replicator started here, then SiteJoinTest's other processes,
      // then the cloud site.
      SiteJoinTest.stopTheOthers();
      CloudReplicationTest.stopServices();
   }

   /**
    * CloudReplicationTest's instance methods (tenant, replicate) need these six beans; copying
    * them in lets the test use that class's helpers against this test's context.
    */
   CloudReplicationTest cloudSite() {
      CloudReplicationTest site = new CloudReplicationTest();
      site.configService = configService;
      site.vcloudLogin = vcloudLogin;
      site.sessionRepo = sessionRepo;
      site.vmReplications = vmReplications;
      site.vappReplications = vappReplications;
      site.clientCert = clientCert;
      return site;
   }

   /**
    * Polls the replicator every 200 ms, at most 600 times (about two minutes), while the task is
    * QUEUED or RUNNING, and returns the last state it saw. That state may still be RUNNING, so
    * callers assert it; a non-2xx poll fails through ok.
    */
   static JsonNode onpremTask(String session, JsonNode task) throws Exception {
      for (int i = 0; i < 600 && task.get("state").asText().matches("QUEUED|RUNNING"); i++) {
         Thread.sleep(200);
         task = ok(call(ONPREM, "GET", "/tasks/" + task.get("id").asText(), session, null));
      }
      return task;
   }

   /**
    * Any status below 300 passes; on failure the message carries the status and the body.
    */
   static JsonNode ok(HttpResponse<String> response) throws Exception {
      assertTrue(response.statusCode() < 300, response.statusCode() + " " + response.body());
      return CloudReplicationTest.JSON.readTree(response.body());
   }

   /** Joins the cloud's tunnel, pairs the on-premises replicator with the cloud, and lets org1 replicate both ways. */
   String pairedTenant(CloudReplicationTest site) throws Exception {
      String tenant = site.tenant();
      // Creates a policy that allows every incoming and outgoing protection and migration,
      // including on-premises ones, and assigns it to org1.
      String admin = login(CloudReplicationTest.CLOUD, "vcdCredentials", "admin@System", "stand-in-admin", null);
      ObjectNode policy = (ObjectNode) json("GET", "/policies/default", admin, null);
      // Drops every other field of the default policy, so only these five limits carry over into
      // the new one.
      policy.retain("minRpo", "maxInstances", "maxPinnedInstances", "maxIncoming", "onpremDataCap");
      for (String allow : new String[] {"allowIncomingProtections", "allowOutgoingProtections", "allowOutgoingOnpremProtections",
            "allowIncomingMigrations", "allowOutgoingMigrations", "allowOutgoingOnpremMigrations"}) {
         policy.put(allow, true);
      }
      policy.put("displayName", "on-premises");
      String id = json("POST", "/policies", admin, policy).get("id").asText();
      // Assigning the policy to the org is expected to answer 202 with no body to check.
      assertEquals(202, call(CloudReplicationTest.CLOUD, "PATCH", "/policies/" + id + "/orgs/org1", admin, null).statusCode());

      String root = login(CloudReplicationTest.CLOUD, "localOsCredentials", "root", CloudReplicationTest.ROOT_PASSWORD, null);
      Properties cloudTunnel = SiteJoinTest.properties(CloudReplicationTest.home.resolve("tunnel/config/application.properties"));
      login("https://127.0.0.2:8047", "localOsCredentials", "root", CloudReplicationTest.ROOT_PASSWORD, null);
      // Registers the cloud's tunnel with the cloud by its URL, its certificate (read through its
      // settings file) and the root password.
      ok(call(CloudReplicationTest.CLOUD, "POST", "/config/tunnels", root, CloudReplicationTest.JSON.createObjectNode()
            .put("url", "https://127.0.0.2:8047").put("certificate", CertUtil.toPem(SiteJoinTest.certificate(cloudTunnel), true))
            .put("rootPassword", CloudReplicationTest.ROOT_PASSWORD)));

      // the appliance resolves the tunnel server names of the pairing to the cloud's tunnel port
      String managerId = ok(call(CloudReplicationTest.MANAGER, "GET", "/config",
            login(CloudReplicationTest.MANAGER, "localOsCredentials", "root", CloudReplicationTest.ROOT_PASSWORD, null), null)).get("id").asText();
      // The cloud's instance id comes from this test's own settings file; together with the
      // manager's id it names the tunnel servers.
      String cloudId = SiteJoinTest.properties(Paths.get("config/application.properties")).getProperty("instance.uuid");
      // The replicator resolves the names tn-<manager id>.tnexus.io and tn-<cloud id>.tnexus.io
      // through this file, which its JVM was pointed at in startServices; both names map to
      // 127.0.0.1.
      Files.writeString(onpremHome.resolve("hosts"), "127.0.0.1 localhost tn-" + managerId + ".tnexus.io tn-" + cloudId + ".tnexus.io\n");

      String onpremRoot = login(ONPREM, "localOsCredentials", "root", CloudReplicationTest.ROOT_PASSWORD, onprem);
      Properties onpremSettings = SiteJoinTest.properties(onpremHome.resolve("config/application.properties"));
      KeyStore keystore = KeyStore.getInstance("PKCS12");
      // Path.resolve keeps an absolute keystore.location as it is and puts a relative one under
      // the replicator's folder.
      try (var in = Files.newInputStream(onpremHome.resolve(onpremSettings.getProperty("keystore.location")))) {
         keystore.load(in, onpremSettings.getProperty("keystore.password").toCharArray());
      }
      // Registers the replicator's certificate with its tunnel as API client onprem-replicator.
      // The certificate is the DER of the keystore.alias entry in Base64, and the Secret header
      // carries the root password; any status below 300 passes.
      HttpResponse<String> auth = CloudReplicationTest.http.send(HttpRequest.newBuilder(URI.create(ONPREM_TUNNEL + "/api-client-auth"))
            .header("Secret", CloudReplicationTest.ROOT_PASSWORD).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(CloudReplicationTest.JSON.createObjectNode().put("clientId", "onprem-replicator")
                  .put("clientCert", Base64.getEncoder().encodeToString(keystore.getCertificate(onpremSettings.getProperty("keystore.alias"))
                        .getEncoded())).toString())).build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(auth.statusCode() < 300, auth.body());
      // The same inventory file the replicator's settings name; the lookup service's thumbprint is
      // taken from it.
      JsonNode inventory = CloudReplicationTest.JSON.readTree(Paths.get("../012_replicator/config/vc-inventory-onprem.json").toFile());
      ObjectNode ls = CloudReplicationTest.JSON.createObjectNode().put("url", "https://127.0.0.1:7444/lookupservice/sdk")
            .put("thumbprint", inventory.at("/lookupService/thumbprint").asText());
      ls.putObject("ssoAdminCredentials").put("ssoUser", VC_USER).put("ssoPassword", VC_PASSWORD);
      ok(call(ONPREM, "POST", "/config/lookup-service", onpremRoot, ls));
      ObjectNode pair = CloudReplicationTest.JSON.createObjectNode().put("apiUrl", "https://127.0.0.1:8048")
            .put("thumbprint", SiteJoinTest.sha256(clientCert)).put("requireOnpremAuth", false).put("allowLogCollectionFromCloud", true)
            .put("site", ONPREM_SITE).put("description", "on-premises").put("localUser", VC_USER).put("localPassword", VC_PASSWORD);
      pair.putObject("cloudCredentials").put("type", "vcdCredentials").put("orgUser", "orgadmin@org1").put("orgPassword", "stand-in-org1");
      JsonNode paired = onpremTask(onpremRoot, ok(call(ONPREM, "POST", "/clouds", onpremRoot, pair)));
      assertEquals("SUCCEEDED", paired.get("state").asText(), paired.toString());

      // the on-premises replicator places the cloud's replications to it
      HttpResponse<String> vcenters = call(CloudReplicationTest.CLOUD, "GET", "/vc-sites/" + ONPREM_SITE + "/vcenters", admin, null);
      // Retries every 2 s, at most 90 times (about three minutes), until the cloud answers 200; ok
      // below then fails if it never did.
      for (int i = 0; vcenters.statusCode() != 200 && i < 90; i++) {
         Thread.sleep(2000); // until the cloud's manager has seen the paired replicator operational
         vcenters = call(CloudReplicationTest.CLOUD, "GET", "/vc-sites/" + ONPREM_SITE + "/vcenters", admin, null);
      }
      // Takes the first vCenter listed for the site; its id goes into every replication spec of
      // the test.
      String vcUuid = ok(vcenters).at("/0/vcId").asText();
      // Gives the replicator, under the manager's id, the placement for replications it receives
      // into this vCenter.
      ok(call(ONPREM, "POST", "/managers/" + managerId + "/placement", onpremRoot, CloudReplicationTest.JSON.createObjectNode()
            .put("vcId", vcUuid).put("datastoreId", "datastore-20").put("datastoreFolder", "cloud").put("resourcePool", "resgroup-8")
            .put("host", "host-10").put("vmFolder", "group-v3").put("networkId", "network-30")));
      return vcUuid;
   }

   /**
    * The on-premises VM is replicated as a migration: it is synced, tested and migrated into the
    * cloud's VDC. Then an on-premises vApp is synced. Then a cloud VM is synced to the on-premises
    * vCenter, tested and failed over there.
    */
   @Test
   void onpremVmAndVappSyncToTheCloudTheVmIsTestedAndMigratedThereAndACloudVmIsTestedAndFailedOverOnprem() throws Exception {
      CloudReplicationTest site = cloudSite();
      String vcUuid = pairedTenant(site);
      String tenant = login(CloudReplicationTest.CLOUD, "vcdCredentials", "orgadmin@org1", "stand-in-org1", null);

      // vm-102 goes from the on-premises vCenter to the cloud. The replace only takes effect if
      // CloudReplicationTest.settings writes exactly "\"isMigration\": false"; otherwise it leaves
      // the settings unchanged.
      String toCloud = "{\"type\": \"vcVm\", \"site\": \"" + ONPREM_SITE + "\", \"vcUuid\": \"" + vcUuid + "\", \"vmId\": \"vm-102\"}";
      String path = "/vm-replications/" + site.replicate(tenant, toCloud, CloudReplicationTest.settings(toCloud)
            .replace("\"isMigration\": false", "\"isMigration\": true")).at("/result/id").asText();
      succeeded(tenant, "POST", path + "/sync", null);
      // One sync leaves exactly one instance.
      assertEquals(1, json("GET", path + "/instances", tenant, null).size());
      succeeded(tenant, "POST", path + "/failover-test", "{\"type\": \"vcloud\", \"powerOn\": true, \"sync\": false}");
      // A test failover is expected to leave the recovery state at TEST until the DELETE cleans it
      // up.
      assertEquals("TEST", json("GET", path, tenant, null).at("/destinationState/recoveryInfo/recoveryState").asText());
      succeeded(tenant, "DELETE", path + "/failover-test", null);
      succeeded(tenant, "POST", path + "/migrate", "{\"type\": \"vcloud\", \"powerOn\": true, \"consolidate\": false}");
      JsonNode recovery = json("GET", path, tenant, null).at("/destinationState/recoveryInfo");
      assertEquals("COMPLETE", recovery.get("recoveryState").asText(), recovery.toString());
      // After the migration, the VM that vCloud reports for the recovery must sit in
      // CloudReplicationTest.VDC.
      assertEquals(CloudReplicationTest.VDC, json("GET", "/inventory/vms/" + recovery.get("vcdVmId").asText(), tenant, null)
            .get("vdcId").asText());

      String app = "{\"type\": \"vcVapp\", \"site\": \"" + ONPREM_SITE + "\", \"vcUuid\": \"" + vcUuid
            + "\", \"vappName\": \"app\", \"vmIds\": [\"vm-101\"]}";
      // The vApp spec holds one VM, vm-101; below, only its first VM replication is synced and
      // checked.
      JsonNode vapp = json("GET", "/vapp-replications/" + site.replicate(tenant, app).at("/result/id").asText(), tenant, null);
      path = "/vm-replications/" + vapp.at("/vmReplications/0/id").asText();
      succeeded(tenant, "POST", path + "/sync", null);
      assertEquals(1, json("GET", path + "/instances", tenant, null).size());

      String fromCloud = "{\"type\": \"vm\", \"site\": \"" + CloudReplicationTest.SITE + "\", \"vmId\": \"" + CloudReplicationTest.WEB_01 + "\"}";
      // Rewrites the first destination object into a vCenter destination at the on-premises site.
      // The pattern stops at the first closing brace, so the destination object must have no
      // nested braces.
      String toOnprem = CloudReplicationTest.settings(fromCloud).replaceFirst("\"destination\": \\{[^}]*}",
            "\"destination\": {\"type\": \"vc\", \"site\": \"" + ONPREM_SITE + "\"}");
      path = "/vm-replications/" + site.replicate(tenant, fromCloud, toOnprem).at("/result/id").asText();
      succeeded(tenant, "POST", path + "/sync", null);
      assertEquals(1, json("GET", path + "/instances", tenant, null).size());
      // Fails over into the on-premises vCenter: first as a test, then for real.
      succeeded(tenant, "POST", path + "/failover-test", "{\"type\": \"vcenter\", \"powerOn\": true, \"exposePITsAsSnapshots\": false, \"sync\": false}");
      recovery = json("GET", path, tenant, null).at("/destinationState/recoveryInfo");
      assertEquals("TEST", recovery.get("recoveryState").asText(), recovery.toString());
      succeeded(tenant, "DELETE", path + "/failover-test", null);
      succeeded(tenant, "POST", path + "/failover", "{\"type\": \"vcenter\", \"powerOn\": true}");
      recovery = json("GET", path, tenant, null).at("/destinationState/recoveryInfo");
      assertEquals("COMPLETE", recovery.get("recoveryState").asText(), recovery.toString());
      // The recovered VM's id must appear among the VMs that the cloud lists for the on-premises
      // vCenter.
      assertTrue(json("GET", "/vc-sites/" + ONPREM_SITE + "/" + vcUuid + "/vms", tenant, null).toString()
            .contains("\"" + recovery.get("vmId").asText() + "\""), recovery.toString());
   }
}
