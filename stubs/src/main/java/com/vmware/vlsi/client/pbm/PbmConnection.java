// Stand-in for the virtualization manager client library's storage-policy service connection, answered from the "pbm" part of the inventory data file.
package com.vmware.vlsi.client.pbm;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.UniqueId;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.sim.Sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

public class PbmConnection extends VlsiConnection {
   // Storage policy associations: "vmId" or "vmId:diskKey" to policy id; starts from pbm.associations of the data file.
   static final Map<String, String> ASSOCIATIONS = new ConcurrentHashMap<>();

   public PbmConnection(VlsiSettings settings) {
      super(Sim.pbm(), settings);
      synchronized (ASSOCIATIONS) {
         if (ASSOCIATIONS.isEmpty()) {
            Sim.data().path("pbm").path("associations").fields().forEachRemaining(e -> ASSOCIATIONS.put(e.getKey(), e.getValue().asText()));
         }
      }
   }

   public static void associate(String entityKey, String profileId) {
      ASSOCIATIONS.put(entityKey, profileId);
   }

   private static List<JsonNode> profiles() {
      return StreamSupport.stream(Sim.data().path("pbm").path("profiles").spliterator(), false).collect(java.util.stream.Collectors.toList());
   }

   private static JsonNode profile(String id) {
      return profiles().stream().filter(p -> p.path("id").asText().equals(id)).findFirst()
            .orElseThrow(() -> new NotFound("No storage policy " + id));
   }

   private static Profile toProfile(JsonNode p) {
      CapabilityBasedProfile result = new CapabilityBasedProfile();
      result.profileId = new ProfileId(p.path("id").asText());
      result.name = p.path("name").asText();
      result.description = p.path("description").asText();
      result.profileCategory = p.path("category").asText();
      List<CapabilityInstance> caps = new ArrayList<>();
      p.path("capabilities").forEach(c -> caps.add(new CapabilityInstance(new UniqueId(c.path("namespace").asText(), c.path("id").asText()))));
      SubProfileCapabilityConstraints constraints = new SubProfileCapabilityConstraints();
      SubProfile sub = new SubProfile();
      sub.name = result.name;
      sub.capability = caps.toArray(new CapabilityInstance[0]);
      constraints.subProfiles = new SubProfile[] { sub };
      result.constraints = constraints;
      return result;
   }

   public ProfileManager getProfileManager() {
      return new ProfileManager();
   }

   public PlacementSolver getPlacementSolver() {
      return new PlacementSolver();
   }

   public ComplianceManager getComplianceManager() {
      return new ComplianceManager();
   }

   // The storage policies.
   public static class ProfileManager {
      /**
       * This stub ignores resourceType. It returns each profile of the given category, or every
       * profile when category is null, whereas the storage policy service's QueryProfile returns
       * only profiles of the given resource type.
       */
      public ProfileId[] queryProfile(ResourceType resourceType, String category) {
         return profiles().stream().filter(p -> category == null || category.equals(p.path("category").asText()))
               .map(p -> new ProfileId(p.path("id").asText())).toArray(ProfileId[]::new);
      }

      public Profile[] retrieveContent(ProfileId[] ids) {
         return Arrays.stream(ids).map(id -> toProfile(profile(id.getUniqueId()))).toArray(Profile[]::new);
      }

      public ProfileId[] queryAssociatedProfile(ServerObjectRef ref) {
         String id = ASSOCIATIONS.get(ref.key);
         return id == null ? new ProfileId[0] : new ProfileId[] { new ProfileId(id) };
      }

      public ProfileId queryDefaultRequirementProfile(PlacementHub hub) {
         return profiles().stream().filter(p -> hub.hubId.equals(p.path("defaultFor").asText(null)))
               .map(p -> new ProfileId(p.path("id").asText())).findFirst().orElse(null);
      }

      public String retrieveContentAsString(ProfileId id, PlacementHub hub, Object extra) {
         JsonNode p = profile(id.getUniqueId());
         return p.path("content").asText("<storageProfile id=\"" + id.getUniqueId() + "\" name=\"" + p.path("name").asText() + "\"/>");
      }
   }

   // Which datastores satisfy a policy: the profile's "datastores" list, or every datastore when it has none.
   public static class PlacementSolver {
      /**
       * This stub ignores hubsToSearch, so it can return datastores outside that list, unlike the
       * storage policy service, which checks only the hubs it is given (or all of them when none
       * are given).
       */
      public PlacementHub[] queryMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile) {
         JsonNode p = profile(profile.getUniqueId());
         List<PlacementHub> hubs = new ArrayList<>();
         if (p.has("datastores")) {
            p.path("datastores").forEach(d -> hubs.add(new PlacementHub("Datastore", d.asText())));
         } else {
            Sim.vc().ofType("Datastore").forEach(d -> hubs.add(new PlacementHub("Datastore", d.id)));
         }
         return hubs.toArray(new PlacementHub[0]);
      }
   }

   // Policy compliance of virtual machines and their disks, from the associations.
   public static class ComplianceManager {
      public RollupComplianceResult[] fetchRollupComplianceResult(ServerObjectRef[] entities) {
         List<RollupComplianceResult> out = new ArrayList<>();
         for (ServerObjectRef vm : entities) {
            List<ComplianceResult> results = new ArrayList<>();
            ASSOCIATIONS.forEach((key, profileId) -> {
               if (key.equals(vm.key) || key.startsWith(vm.key + ":")) {
                  ComplianceResult r = new ComplianceResult();
                  r.entity = new ServerObjectRef(key.equals(vm.key) ? "virtualMachine" : "virtualDiskId", key, vm.serverUuid);
                  r.profile = new ProfileId(profileId);
                  // This stub reports every associated entity as compliant, while the storage
                  // policy service reports the status it checked for each entity, such as
                  // nonCompliant or unknown.
                  r.complianceStatus = "compliant";
                  results.add(r);
               }
            });
            RollupComplianceResult rollup = new RollupComplianceResult();
            rollup.entity = vm;
            rollup.result = results.toArray(new ComplianceResult[0]);
            out.add(rollup);
         }
         return out.toArray(new RollupComplianceResult[0]);
      }
   }
}
