/*
 * Immutable VM query with name, ids and encryption filters, an optional sort list and paging from
 * PagingQuery. Each copy method builds a new VcVmQuery with one field replaced, so a query is
 * assembled by chaining, for example new VcVmQuery().withName("vm1").sortByCpus(direction).
 * CommonUriBuilder reads the Optionals to build request parameters.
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

public class VcVmQuery extends PagingQuery {

   /**
    * Lists the four names passed by the sortBy methods, kept as literals here rather than as named
    * constants; the set is unmodifiable and unordered.
    */
   public static final Set<String> SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
         "name", "cpus", "memory", "encrypted")));

   public final Optional<String> name;
   public final Optional<List<String>> ids;
   public final Optional<Boolean> encrypted;
   public final Optional<List<SortingInfo>> sort;

   /**
    * Every component, including limit and offset, starts empty.
    */
   public VcVmQuery() {
      this(Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty());
   }

   public VcVmQuery(Optional<String> name,
                    Optional<List<String>> ids,
                    Optional<Boolean> encrypted,
                    Optional<List<SortingInfo>> sort,
                    Optional<Integer> limit,
                    Optional<Integer> offset) {
      // The base class keeps limit and offset; the copy methods pass them on unchanged unless they
      // are the one being replaced.
      super(limit, offset);

      this.name = name;
      this.ids = ids;
      this.encrypted = encrypted;
      this.sort = sort;
   }

   public VcVmQuery withName(String name) {
      // A null name makes Optional.of throw NullPointerException, so the caller must supply a
      // value.
      return new VcVmQuery(Optional.of(name), ids, encrypted, sort, limit, offset);
   }

   public VcVmQuery withIds(List<String> ids) {
      return new VcVmQuery(name, Optional.of(ids), encrypted, sort, limit, offset);
   }

   public VcVmQuery withIds(Boolean encrypted) {
      return new VcVmQuery(name, ids, Optional.of(encrypted), sort, limit, offset);
   }

   public VcVmQuery sortByName(SortingInfo.Direction direction) {
      // Each sortBy call hands the field name, direction and existing sort to the inherited
      // withSortInfo and stores its result through withSort.
      return withSort(withSortInfo("name", direction, sort));
   }

   public VcVmQuery sortByCpus(SortingInfo.Direction direction) {
      return withSort(withSortInfo("cpus", direction, sort));
   }

   public VcVmQuery sortByMemory(SortingInfo.Direction direction) {
      return withSort(withSortInfo("memory", direction, sort));
   }

   public VcVmQuery sortByEncrypted(SortingInfo.Direction direction) {
      return withSort(withSortInfo("encrypted", direction, sort));
   }

   public VcVmQuery withSort(List<SortingInfo> sort) {
      return new VcVmQuery(name, ids, encrypted, Optional.of(sort), limit, offset);
   }

   @Override
   public VcVmQuery withLimit(int limit) {
      // Returns a VcVmQuery so further VM-specific calls can follow in the chain.
      return new VcVmQuery(name, ids, encrypted, sort, Optional.of(limit), offset);
   }

   @Override
   public VcVmQuery withOffset(int offset) {
      return new VcVmQuery(name, ids, encrypted, sort, limit, Optional.of(offset));
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof VcVmQuery)) return false;
      if (!super.equals(o)) return false;
      VcVmQuery vcVmQuery = (VcVmQuery) o;
      return Objects.equals(name, vcVmQuery.name)
            && Objects.equals(ids, vcVmQuery.ids)
            && Objects.equals(encrypted, vcVmQuery.encrypted)
            && Objects.equals(sort, vcVmQuery.sort);
   }

   @Override
   public int hashCode() {
      // Combines the paging hash from super.hashCode with the four own fields, in line with
      // equals.
      return Objects.hash(super.hashCode(), name, ids, encrypted, sort);
   }

   @Override
   public String toString() {
      return "VcVmQuery{" +
            "name=" + name +
            ", ids=" + ids +
            ", encrypted=" + encrypted +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
