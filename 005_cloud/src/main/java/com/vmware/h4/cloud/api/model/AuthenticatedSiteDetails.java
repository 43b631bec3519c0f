/*
 * A site and org pair with final fields, read from the "site" and "org" JSON properties through
 * the annotated constructor. Equality and the hash code compare both strings, with nulls equal to
 * each other, and toString prints each value in single quotes.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class AuthenticatedSiteDetails {

   public final String site;
   public final String org;

   @JsonCreator
   public AuthenticatedSiteDetails(@JsonProperty("site") String site, @JsonProperty("org") String org) {
      this.site = site;
      this.org = org;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      AuthenticatedSiteDetails that = (AuthenticatedSiteDetails) o;
      // A matching site with a different org, or the reverse, is unequal.
      return Objects.equals(site, that.site) && Objects.equals(org, that.org);
   }

   @Override
   public int hashCode() {
      return Objects.hash(site, org);
   }

   @Override
   public String toString() {
      return "AuthenticatedSiteDetails{site='" + site + "', org='" + org + "'}";
   }
}
