// Stand-in for the virtualization manager's binding type vim.vm.DefinedProfileSpec.
package com.vmware.vim.binding.vim.vm;

public class DefinedProfileSpec extends ProfileSpec {
   public String profileId;
   /**
    * replicationSpec and profileParams are plain Object here, unlike the API's typed fields.
    */
   public Object replicationSpec;
   public ProfileRawData profileData;
   public Object[] profileParams;

   public DefinedProfileSpec() {
   }

   public DefinedProfileSpec(String profileId, Object replicationSpec, ProfileRawData profileData, Object[] profileParams) {
      this.profileId = profileId;
      this.replicationSpec = replicationSpec;
      this.profileData = profileData;
      this.profileParams = profileParams;
   }

   public String getProfileId() { return profileId; }
   public void setProfileId(String profileId) { this.profileId = profileId; }
   public ProfileRawData getProfileData() { return profileData; }
   public void setProfileData(ProfileRawData profileData) { this.profileData = profileData; }
}
