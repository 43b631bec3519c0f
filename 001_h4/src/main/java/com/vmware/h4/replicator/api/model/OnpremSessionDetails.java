/*
 * Extends the shared session details with a map from a site key to the set of plugin servers for
 * that site, and Jackson fills all of it through the annotated constructor. User and roles go to
 * the parent constructor, while equality, hashing and the text form combine the parent's view with
 * the map.
 */
package com.vmware.h4.replicator.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.common.SessionDetails;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Since("4.2")
public class OnpremSessionDetails extends SessionDetails {

   /**
    * The constructor stores this reference without copying it, so changes the caller later makes
    * to the map show through here; each set holds a server once according to
    * OnpremPluginServerInfo equality.
    */
   public final Map<String, Set<OnpremPluginServerInfo>> authenticatedSites;

   @JsonCreator
   public OnpremSessionDetails(
         @JsonProperty("user") String user,
         @JsonProperty("roles") List<String> roles,
         @JsonProperty("authenticatedSites") Map<String, Set<OnpremPluginServerInfo>> authenticatedSites) {

      super(user, roles);
      this.authenticatedSites = authenticatedSites;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Applies the parent's own comparison before comparing the map.
      if (!super.equals(o)) return false;
      OnpremSessionDetails that = (OnpremSessionDetails) o;
      return Objects.equals(authenticatedSites, that.authenticatedSites);
   }

   @Override
   public int hashCode() {
      // Folds the parent hash in with the map, matching equals, which also consults the parent.
      return Objects.hash(super.hashCode(), authenticatedSites);
   }

   @Override
   public String toString() {
      // Reads the inherited user and roles fields directly, so they must stay visible to this
      // subclass.
      return "OnpremSessionDetails{" +
            "user='" + user + '\'' +
            ", roles=" + roles +
            ", authenticatedSites=" + authenticatedSites +
            '}';
   }
}
