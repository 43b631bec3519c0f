// Stand-in for the virtualization manager's binding type pbm.profile.Profile.
package com.vmware.vim.binding.pbm.profile;

public class Profile {
   public ProfileId profileId;
   public String name;
   public String description;
   public String profileCategory;

   public ProfileId getProfileId() { return profileId; }
   public String getName() { return name; }
   public String getDescription() { return description; }
   public String getProfileCategory() { return profileCategory; }
}
