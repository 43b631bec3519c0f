/*
 * Immutable pair of a vCenter id and a datastore id that acts as a value key: equality and hashing
 * use both fields.
 */
package com.vmware.h4.replicator.model;

import java.util.Objects;

public class DatastoreRef {

   public final String vcId;
   public final String datastoreId;


   public DatastoreRef(String vcId, String datastoreId) {
      this.vcId = vcId;
      this.datastoreId = datastoreId;
   }


   @Override
   public String toString() {
      return "DatastoreInfo{" +
          "vcId='" + vcId + '\'' +
          ", datastoreId='" + datastoreId + '\'' +
          '}';
   }


   /**
    * Two refs are equal only when both ids match, and null ids compare equal to null, so a ref
    * with missing parts still works in sets and maps.
    */
   @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DatastoreRef that = (DatastoreRef) o;
      return Objects.equals(vcId, that.vcId) && Objects.equals(datastoreId, that.datastoreId);
   }


   @Override public int hashCode() {
      return Objects.hash(vcId, datastoreId);
   }
}
