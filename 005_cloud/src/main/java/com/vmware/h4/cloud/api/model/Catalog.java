/*
 * Immutable JSON model of a catalog identified by id, name and owning organization name, with
 * equality, hashing and text output over those three fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Catalog {

   /**
    * These constants hold the same strings as the JSON property names used by the constructor, so
    * renaming a property means changing the matching constant too.
    */
   public static final String ID_FIELD = "id";
   public static final String NAME_FIELD = "name";
   public static final String ORG_NAME_FIELD = "orgName";

   public final String id;
   public final String name;
   public final String orgName;

   @JsonCreator
   public Catalog(
         @JsonProperty("id") String id,
         @JsonProperty("name") String name,
         @JsonProperty("orgName") String orgName) {
      this.id = id;
      this.name = name;
      this.orgName = orgName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // This is an exact-class check, so a subclass instance never equals a Catalog.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      Catalog catalog = (Catalog) o;
      return Objects.equals(id, catalog.id) &&
             Objects.equals(name, catalog.name) &&
             Objects.equals(orgName, catalog.orgName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, name, orgName);
   }

   @Override
   public String toString() {
      return "Catalog{" +
             "id='" + id + '\'' +
             ", name='" + name + '\'' +
             ", orgName='" + orgName + '\'' +
             '}';
   }
}
