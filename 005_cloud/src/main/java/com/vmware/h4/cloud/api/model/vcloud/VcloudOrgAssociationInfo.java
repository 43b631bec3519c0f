/*
 * Pairs a local org with a list of remote orgs at a named remote site, filled by Jackson through
 * the constructor, and compares, hashes and prints all three fields.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.1")
public class VcloudOrgAssociationInfo {

   public final String remoteSite;

   public final String localOrg;

   public final List<String> remoteOrgs;

   /**
    * All three values are stored as given, with no null checks, and the list is kept by reference.
    */
   @JsonCreator
   public VcloudOrgAssociationInfo(@JsonProperty("remoteSite") String remoteSite,
         @JsonProperty("localOrg") String localOrg,
         @JsonProperty("remoteOrgs") List<String> remoteOrgs) {
      super();

      this.remoteSite = remoteSite;
      this.localOrg = localOrg;
      this.remoteOrgs = remoteOrgs;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // This uses instanceof rather than getClass, so a subclass instance can equal an instance of
      // this class; a null o fails instanceof and returns false.
      if (!(o instanceof VcloudOrgAssociationInfo)) return false;
      VcloudOrgAssociationInfo that = (VcloudOrgAssociationInfo) o;
      // remoteOrgs is compared as a list, so the same orgs in a different order make unequal
      // objects.
      return Objects.equals(remoteSite, that.remoteSite) &&
            Objects.equals(localOrg, that.localOrg) &&
            Objects.equals(remoteOrgs, that.remoteOrgs);
   }

   @Override
   public int hashCode() {
      return Objects.hash(remoteSite, localOrg, remoteOrgs);
   }

   @Override
   public String toString() {
      return "VcloudOrgAssociationInfo{" +
            "remoteSite='" + remoteSite + '\'' +
            ", localOrg='" + localOrg + '\'' +
            ", remoteOrgs=" + remoteOrgs +
            '}';
   }

}
