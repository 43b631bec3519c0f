/*
 * Immutable storage-profile query that adds name, ids and encryption filters and an optional sort
 * list to the paging fields of PagingQuery. Each with or sortBy call returns a new instance with
 * one field replaced, so settings are chained. CommonUriBuilder turns the present Optionals into
 * request parameters. SORTING_FIELDS holds the two names used by the sortBy methods.
 */
package com.vmware.h4.common.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class StorageProfileQuery extends PagingQuery {
   public static String SORTING_FIELD_NAME = "name";
   public static String SORTING_FIELD_IS_ENCRYPTION_ENABLED = "isEncryptionEnabled";

   /**
    * Unmodifiable two-element set of sortable names, name and isEncryptionEnabled.
    */
   public static final Set<String> SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
         SORTING_FIELD_NAME,
         SORTING_FIELD_IS_ENCRYPTION_ENABLED)));

   public final Optional<String> name;
   public final Optional<List<String>> ids;
   /**
    * Sent as the encrypted parameter, so the filter key differs from the isEncryptionEnabled sort
    * name.
    */
   public final Optional<Boolean> encrypted;
   public final Optional<List<SortingInfo>> sort;

   /**
    * Default query: no filters, no sort, no limit and no offset.
    */
   public StorageProfileQuery() {
      this(Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty());
   }

   public StorageProfileQuery(Optional<String> name,
                              Optional<List<String>> ids,
                              Optional<Boolean> encrypted,
                              Optional<List<SortingInfo>> sort,
                              Optional<Integer> limit,
                              Optional<Integer> offset) {
      super(limit, offset);

      this.name = name;
      this.ids = ids;
      this.encrypted = encrypted;
      this.sort = sort;
   }

   public StorageProfileQuery withName(String name) {
      // Optional.of rejects null with NullPointerException; clearing a filter needs the full
      // constructor with Optional.empty.
      return new StorageProfileQuery(Optional.of(name), ids, encrypted, sort, limit, offset);
   }

   public StorageProfileQuery withIds(List<String> ids) {
      return new StorageProfileQuery(name, Optional.of(ids), encrypted, sort, limit, offset);
   }

   /**
    * Takes a primitive boolean, so the value is always boxed and Optional.of never sees null here.
    */
   public StorageProfileQuery withEncrypted(boolean encrypted) {
      return new StorageProfileQuery(name, ids, Optional.of(encrypted), sort, limit, offset);
   }

   public StorageProfileQuery sortByName(SortingInfo.Direction direction) {
      // Delegates to the inherited withSortInfo with the current sort, then installs its result
      // via withSort, which wraps it in Optional.of.
      return withSort(withSortInfo(SORTING_FIELD_NAME, direction, sort));
   }

   public StorageProfileQuery sortByIsEncryptionEnabled(SortingInfo.Direction direction) {
      return withSort(withSortInfo(SORTING_FIELD_IS_ENCRYPTION_ENABLED, direction, sort));
   }

   public StorageProfileQuery withSort(List<SortingInfo> sort) {
      return new StorageProfileQuery(name, ids, encrypted, Optional.of(sort), limit, offset);
   }

   @Override
   public StorageProfileQuery withLimit(int limit) {
      // Only limit changes; filters and sort are copied by reference into the new instance.
      return new StorageProfileQuery(name, ids, encrypted, sort, Optional.of(limit), offset);
   }

   @Override
   public StorageProfileQuery withOffset(int offset) {
      return new StorageProfileQuery(name, ids, encrypted, sort, limit, Optional.of(offset));
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StorageProfileQuery)) return false;
      // Uses instanceof plus PagingQuery.equals, so paging state must match before the four own
      // fields are compared.
      if (!super.equals(o)) return false;
      StorageProfileQuery spQuery = (StorageProfileQuery) o;
      return Objects.equals(name, spQuery.name)
            && Objects.equals(ids, spQuery.ids)
            && Objects.equals(encrypted, spQuery.encrypted)
            && Objects.equals(sort, spQuery.sort);
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), name, ids, encrypted, sort);
   }

   @Override
   public String toString() {
      return "StorageProfileQuery{" +
            "name=" + name +
            ", ids=" + ids +
            ", encrypted=" + encrypted +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
