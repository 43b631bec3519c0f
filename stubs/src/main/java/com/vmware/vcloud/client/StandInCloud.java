// Stand-in for the cloud director's own state: an in-memory cloud (users, orgs, VDCs, vApps, VMs, ...) loaded from a data file.
// With the setting vcloud.state.file naming a file, the state outlives the process, as the cloud director's does: each
// connection's close writes it there, and a start reads it back from there instead of the data file.
package com.vmware.vcloud.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.vmware.vcloud.api.rest.schema_v1_5.DiskType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StandInCloud {
   public static final String DATA_PROPERTY = "vcloud.standin.data";
   public static final String DEFAULT_RESOURCE = "/vcloud-stand-in.json";
   public static final String STATE_PROPERTY = "vcloud.state.file";
   // The state file keeps each value with its class; the models are built back through their constructors.
   private static final ObjectMapper STATE = new ObjectMapper().registerModule(new ParameterNamesModule())
         .setConstructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
         .activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE);

   private static volatile StandInCloud instance;

   /**
    * Unless the data or state file sets it, each start draws a new site id, whereas the cloud
    * director keeps one id for its site across restarts.
    */
   public String siteId = UUID.randomUUID().toString();
   public String siteName = "site";
   public String ceipId = "ceip";
   public List<String> apiVersions = new ArrayList<>();
   public List<User> users = new ArrayList<>();
   public List<Org> orgs = new ArrayList<>();
   public List<VimServer> vcenters = new ArrayList<>();
   public List<Vdc> vdcs = new ArrayList<>();
   public List<VApp> vapps = new ArrayList<>();
   public List<Catalog> catalogs = new ArrayList<>();
   public List<Datastore> datastores = new ArrayList<>();
   public Email email = new Email();
   public List<Map<String, String>> advisories = new ArrayList<>();
   public List<Map<String, String>> plugins = new ArrayList<>();
   public List<Map<String, String>> services = new ArrayList<>();
   public List<Map<String, String>> rights = new ArrayList<>();
   public List<Map<String, String>> events = new ArrayList<>();
   public List<OrgAssociation> orgAssociations = new ArrayList<>();
   public final Map<String, User> tokens = new ConcurrentHashMap<>();
   public final Map<String, TaskType> tasks = new ConcurrentHashMap<>();
   public final Map<String, Disk> disks = new ConcurrentHashMap<>();
   public final Map<String, Object> nsxv = new ConcurrentHashMap<>();
   public List<String> allowedOrigins = new ArrayList<>();

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class User {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String org;
      public String password;
      public String apiToken;
      public String email;
      public boolean enabled = true;
      public List<String> rights = new ArrayList<>();
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Org {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String displayName;
      public boolean enabled = true;
      public Integer storageLeaseSeconds = 0;
      public Map<String, String> metadata = new LinkedHashMap<>();
   }

   // An org here associated with an org of another site (that site's id and the org's name there).
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class OrgAssociation {
      public String org;
      public String siteId;
      public String orgName;
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class VimServer {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String uuid = UUID.randomUUID().toString();
      /**
       * A vCenter whose data gives no version reports 8.0.0 here, whereas the cloud director
       * reports the version it reads from the connected vCenter.
       */
      public String version = "8.0.0";
      public String url;
      public String nsxvName;
      public String nsxvUrl;
      public String nsxvUser;
      public String nsxvPassword;
      public String nsxvVersion;
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class StoragePolicy {
      public String id = UUID.randomUUID().toString();
      public String name;
      public long limitMb;
      public long usedMb;
      public boolean enabled = true;
      public boolean isDefault;
      public String moref;
      public boolean encryption;
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Network {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String gateway;
      public Integer prefixLength;
      public List<List<String>> ipRanges = new ArrayList<>();
      public String backing = "NSXT_FLEXIBLE_SEGMENT";
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class EdgeGateway {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String gatewayType = "NSXT_BACKED";
      public List<Network> uplinks = new ArrayList<>();
      public Map<String, Object> tunnels = new LinkedHashMap<>();
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Vdc {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String org;
      public String status = "READY";
      public boolean enabled = true;
      public String providerVdc = "pvdc";
      public String vc;
      public String networkProviderType = "NSX_T";
      public long cpuLimitMhz;
      public long cpuUsedMhz;
      public long memoryLimitMb;
      public long memoryUsedMb;
      public Integer vmQuota = 0;
      public List<StoragePolicy> storagePolicies = new ArrayList<>();
      public List<Network> networks = new ArrayList<>();
      public List<EdgeGateway> edgeGateways = new ArrayList<>();
      public List<Map<String, String>> computePolicies = new ArrayList<>();
      // Resource pool of the org VDC in its vCenter, and the provider VDC's pool it is made from.
      public String resourcePool;
      public String providerVdcResourcePool;
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Datastore {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String moref;
      public String vc;
      public String type = "VMFS";
      public boolean enabled = true;
      public long totalMb;
      public long usedMb;
      public List<String> storagePolicies = new ArrayList<>();
   }

   // An independent disk: what its creator asked for, where it was placed, and the vCenter VM that holds it.
   public static class Disk {
      public DiskType disk;
      public String vdc;
      public String datastore;
      public String vmMoref;
   }

   // The system's e-mail settings; orgs use the system's SMTP server.
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Email {
      public String senderEmailAddress = "cloud@localhost";
      public String emailSubjectPrefix = "[cloud]";
      public String alertEmailTo;
      public boolean alertEmailToAllAdmins = true;
      public String smtpServerName = "127.0.0.1";
      public int smtpServerPort = 25;
      public String smtpSecureMode = "NONE";
      public boolean useAuthentication;
      public String userName;
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Vm {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String description;
      public int status = 8;
      public boolean deployed;
      public String moref;
      public String vc;
      public String storagePolicy;
      public boolean encrypted;
      public String osType = "otherGuest64";
      public int numCpus = 1;
      public long memoryMb = 1024;
      public int hwVersion = 14;
      public String replicationState;
      public String computerName;
      public boolean guestCustomization;
      public List<String> securityTags = new ArrayList<>();
      public Map<String, String> metadata = new LinkedHashMap<>();
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class VApp {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String description;
      public String vdc;
      public String owner;
      public boolean deployed;
      public int status = 8;
      public long created = System.currentTimeMillis();
      public int storageLeaseSeconds;
      public List<Vm> vms = new ArrayList<>();
      public Map<String, String> metadata = new LinkedHashMap<>();
   }

   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Catalog {
      public String id = UUID.randomUUID().toString();
      public String name;
      public String org;
      public boolean subscribed;
   }

   public static StandInCloud get() {
      if (instance == null) {
         synchronized (StandInCloud.class) {
            if (instance == null) {
               String path = System.getProperty(DATA_PROPERTY, System.getenv("VCLOUD_STANDIN_DATA"));
               String state = stateFile();
               instance = state != null && new File(state).exists() ? load(STATE, state) : load(path);
            }
         }
      }
      return instance;
   }

   public static synchronized void reset(StandInCloud cloud) {
      instance = cloud;
   }

   private static String stateFile() {
      String file = System.getProperty(STATE_PROPERTY, System.getenv("VCLOUD_STATE_FILE"));
      return file == null || file.isEmpty() ? null : file;
   }

   // Writes the state to the state file, when one is set.
   public void save() {
      String file = stateFile();
      if (file == null) {
         return;
      }
      // A change made by another thread while writing fails that write: it is written again.
      for (int attempt = 1; ; attempt++) {
         try {
            Path tmp = Path.of(file + ".tmp");
            synchronized (this) {
               STATE.writeValue(tmp.toFile(), this);
               Files.move(tmp, Path.of(file), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            return;
         } catch (IOException e) {
            if (attempt == 3) {
               throw new UncheckedIOException(e);
            }
         }
      }
   }

   public static StandInCloud load(String path) {
      return load(new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false), path);
   }

   private static StandInCloud load(ObjectMapper mapper, String path) {
      try {
         if (path != null && !path.isEmpty()) {
            return mapper.readValue(new File(path), StandInCloud.class);
         }
         try (InputStream in = StandInCloud.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            return in == null ? new StandInCloud() : mapper.readValue(in, StandInCloud.class);
         }
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read the cloud director stand-in data " + path, e);
      }
   }

   private static <T> Optional<T> find(List<T> list, Predicate<T> p) {
      synchronized (list) {
         return list.stream().filter(p).findFirst();
      }
   }

   public Optional<User> user(String name, String org) {
      return find(users, u -> u.name.equalsIgnoreCase(name) && u.org.equalsIgnoreCase(org));
   }

   public Optional<User> userById(String id) {
      return find(users, u -> u.id.equals(id));
   }

   public Optional<Org> org(String nameOrId) {
      return find(orgs, o -> o.name.equalsIgnoreCase(nameOrId) || o.id.equals(nameOrId));
   }

   public Optional<Vdc> vdc(String id) {
      return find(vdcs, v -> v.id.equals(id));
   }

   public Optional<VimServer> vcenter(String id) {
      return find(vcenters, v -> v.id.equals(id) || v.uuid.equals(id));
   }

   public Optional<VApp> vapp(String id) {
      return find(vapps, a -> a.id.equals(id));
   }

   public Optional<VApp> vappOfVm(String vmId) {
      return find(vapps, a -> a.vms.stream().anyMatch(v -> v.id.equals(vmId)));
   }

   public Optional<Vm> vm(String id) {
      return vappOfVm(id).flatMap(a -> find(a.vms, v -> v.id.equals(id)));
   }

   public Optional<StoragePolicy> storagePolicy(String id) {
      synchronized (vdcs) {
         return vdcs.stream().flatMap(v -> v.storagePolicies.stream()).filter(p -> p.id.equals(id)).findFirst();
      }
   }

   public Optional<Vdc> vdcOfStoragePolicy(String id) {
      return find(vdcs, v -> v.storagePolicies.stream().anyMatch(p -> p.id.equals(id)));
   }

   public Optional<Network> network(String id) {
      synchronized (vdcs) {
         return vdcs.stream().flatMap(v -> v.networks.stream()).filter(n -> n.id.equals(id)).findFirst();
      }
   }

   public Optional<EdgeGateway> edgeGateway(String id) {
      synchronized (vdcs) {
         return vdcs.stream().flatMap(v -> v.edgeGateways.stream()).filter(e -> e.id.equals(id)).findFirst();
      }
   }

   public Optional<Datastore> datastore(String id) {
      return find(datastores, d -> d.id.equals(id));
   }

   // The first enabled datastore of the storage policy, where the cloud director places what is given this policy.
   public Optional<Datastore> datastoreOfStoragePolicy(String storagePolicyId) {
      return find(datastores, d -> d.enabled && d.storagePolicies.contains(storagePolicyId));
   }

   public Optional<Vdc> vdcOfEdgeGateway(String id) {
      return find(vdcs, v -> v.edgeGateways.stream().anyMatch(e -> e.id.equals(id)));
   }
}
