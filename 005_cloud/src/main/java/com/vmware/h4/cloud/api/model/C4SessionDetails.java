/*
 * Adds to the base session data (user and roles) the set of sites the current user is
 * authenticated to. The result is an immutable JSON model whose equality also checks the base
 * fields through super.equals.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.common.SessionDetails;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.Set;

@ApiModel(description = "Represents the session details of a VCDA site that the current user has an active connection to.")
public class C4SessionDetails extends SessionDetails {

   @ApiModelProperty("${sessionDetails.authenticatedSites.description}")
   public final Set<AuthenticatedSiteDetails> authenticatedSites;

   @JsonCreator
   public C4SessionDetails(@JsonProperty("user") String user,
                           @JsonProperty("roles") List<String> roles,
                           @JsonProperty("authenticatedSites") Set<AuthenticatedSiteDetails> authenticatedSites) {
      super(user, roles);
      this.authenticatedSites = authenticatedSites;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      if (!super.equals(o)) {
         return false;
      }
      C4SessionDetails that = (C4SessionDetails) o;
      // Set equality ignores order, so two sessions listing the same sites in a different order
      // are equal; a null set equals only another null set.
      return Objects.equals(authenticatedSites, that.authenticatedSites);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), authenticatedSites);
   }

   @Override
   public String toString() {
      // Prints the inherited user and roles fields alongside the sites.
      return "C4SessionDetails {" +
             "authenticatedSites=" + authenticatedSites +
             ", user=" + user +
             ", roles=" + roles +
             '}';
   }
}
