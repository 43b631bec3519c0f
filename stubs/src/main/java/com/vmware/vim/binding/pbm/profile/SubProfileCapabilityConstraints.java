// Stand-in for the virtualization manager's binding type pbm.profile.SubProfileCapabilityConstraints.
package com.vmware.vim.binding.pbm.profile;

public class SubProfileCapabilityConstraints {
   public SubProfile[] subProfiles;

   public SubProfile[] getSubProfiles() { return subProfiles; }

   public static class SubProfile {
      public String name;
      public CapabilityInstance[] capability;

      public String getName() { return name; }
      public CapabilityInstance[] getCapability() { return capability; }
   }

   public static class CapabilityInstance {
      public UniqueId id;

      public CapabilityInstance() {
      }

      public CapabilityInstance(UniqueId id) {
         this.id = id;
      }

      public UniqueId getId() { return id; }
   }

   public static class UniqueId {
      public String namespace;
      public String id;

      public UniqueId() {
      }

      public UniqueId(String namespace, String id) {
         this.namespace = namespace;
         this.id = id;
      }

      public String getId() { return id; }
   }
}
