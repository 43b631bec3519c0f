/*
 * Immutable datastore query that combines paging from PagingQuery with filters for profile id,
 * name, ids, cluster name and maintenance mode, plus an optional sort list. Each with or sortBy
 * method returns a fresh copy with one field replaced, so calls chain. For example, new
 * DatastoreQuery().withName("ds1").withLimit(10) yields name and limit set and everything else
 * empty. CommonUriBuilder reads these Optionals to emit request parameters, and SORTING_FIELDS
 * lists the names the sortBy methods use.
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

public class DatastoreQuery extends PagingQuery {
   public static String SORTING_FIELD_NAME = "name";
   public static String SORTING_FIELD_CLUSTER_NAME = "clusterName";
   public static String SORTING_FIELD_MAINTENANCE_MODE = "maintenanceMode";
   public static String SORTING_FIELD_USED_CAPACITY = "usedCapacity";
   public static String SORTING_FIELD_TOTAL_CAPACITY = "totalCapacity";

   /**
    * Unmodifiable set of the five sortable field names; it is built from a HashSet, so iteration
    * order is not the listing order.
    */
   public static final Set<String> SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
         SORTING_FIELD_NAME,
         SORTING_FIELD_CLUSTER_NAME,
         SORTING_FIELD_MAINTENANCE_MODE,
         SORTING_FIELD_USED_CAPACITY,
         SORTING_FIELD_TOTAL_CAPACITY)));

   /**
    * Each filter is an Optional; when it is empty, CommonUriBuilder does not send that filter.
    */
   public final Optional<String> profileId;
   public final Optional<String> name;
   public final Optional<List<String>> ids;
   public final Optional<String> clusterName;
   public final Optional<String> maintenanceMode;
   public final Optional<List<SortingInfo>> sort;

   /**
    * Starts with every filter, sort, limit and offset empty.
    */
   public DatastoreQuery() {
      this(Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty(),
           Optional.empty());
   }

   public DatastoreQuery(Optional<String> profileId,
                         Optional<String> name,
                         Optional<List<String>> ids,
                         Optional<String> clusterName,
                         Optional<String> maintenanceMode,
                         Optional<List<SortingInfo>> sort,
                         Optional<Integer> limit,
                         Optional<Integer> offset) {
      // PagingQuery holds limit and offset, and the copy methods read them back as limit and
      // offset.
      super(limit, offset);

      this.profileId = profileId;
      this.name = name;
      this.ids = ids;
      this.clusterName = clusterName;
      this.maintenanceMode = maintenanceMode;
      this.sort = sort;
   }

   public DatastoreQuery withProfileId(String profileId) {
      // Optional.of throws NullPointerException for a null argument, so these setters cannot clear
      // a filter; to clear one, pass Optional.empty through the full constructor.
      return new DatastoreQuery(Optional.of(profileId), name, ids, clusterName, maintenanceMode, sort, limit, offset);
   }

   public DatastoreQuery withName(String name) {
      return new DatastoreQuery(profileId, Optional.of(name), ids, clusterName, maintenanceMode, sort, limit, offset);
   }

   public DatastoreQuery withIds(List<String> ids) {
      return new DatastoreQuery(profileId, name, Optional.of(ids), clusterName, maintenanceMode, sort, limit, offset);
   }

   public DatastoreQuery withClusterName(String clusterName) {
      return new DatastoreQuery(profileId, name, ids, Optional.of(clusterName), maintenanceMode, sort, limit, offset);
   }

   public DatastoreQuery withMaintenanceMode(String maintenanceMode) {
      return new DatastoreQuery(profileId, name, ids, clusterName, Optional.of(maintenanceMode), sort, limit, offset);
   }

   public DatastoreQuery sortByName(SortingInfo.Direction direction) {
      // The new sort list comes from the inherited withSortInfo, given the field name, direction
      // and current sort, and then replaces sort through withSort.
      return withSort(withSortInfo(SORTING_FIELD_NAME, direction, sort));
   }

   public DatastoreQuery sortByClusterName(SortingInfo.Direction direction) {
      return withSort(withSortInfo(SORTING_FIELD_CLUSTER_NAME, direction, sort));
   }

   public DatastoreQuery sortByMaintenanceMode(SortingInfo.Direction direction) {
      return withSort(withSortInfo(SORTING_FIELD_MAINTENANCE_MODE, direction, sort));
   }

   public DatastoreQuery sortByUsedCapacity(SortingInfo.Direction direction) {
      return withSort(withSortInfo(SORTING_FIELD_USED_CAPACITY, direction, sort));
   }

   public DatastoreQuery sortByTotalCapacity(SortingInfo.Direction direction) {
      return withSort(withSortInfo(SORTING_FIELD_TOTAL_CAPACITY, direction, sort));
   }

   /**
    * Replaces the whole sort list with the given one; all other fields are carried over unchanged.
    */
   public DatastoreQuery withSort(List<SortingInfo> sort) {
      return new DatastoreQuery(profileId, name, ids, clusterName, maintenanceMode, Optional.of(sort), limit, offset);
   }

   /**
    * Returns DatastoreQuery, so a chain can continue with datastore-specific methods after setting
    * the limit.
    */
   @Override
   public DatastoreQuery withLimit(int limit) {
      return new DatastoreQuery(profileId, name, ids, clusterName, maintenanceMode, sort, Optional.of(limit), offset);
   }

   @Override
   public DatastoreQuery withOffset(int offset) {
      return new DatastoreQuery(profileId, name, ids, clusterName, maintenanceMode, sort, limit, Optional.of(offset));
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DatastoreQuery)) return false;
      // Paging fields are compared by PagingQuery.equals before the datastore fields.
      if (!super.equals(o)) return false;
      DatastoreQuery dsQuery = (DatastoreQuery) o;
      return Objects.equals(profileId, dsQuery.profileId)
            && Objects.equals(name, dsQuery.name)
            && Objects.equals(ids, dsQuery.ids)
            && Objects.equals(clusterName, dsQuery.clusterName)
            && Objects.equals(maintenanceMode, dsQuery.maintenanceMode)
            && Objects.equals(sort, dsQuery.sort);
   }

   @Override
   public int hashCode() {
      // Includes super.hashCode, matching the super.equals call in equals.
      return Objects.hash(super.hashCode(), profileId, name, ids, clusterName, maintenanceMode, sort);
   }

   @Override
   public String toString() {
      // Prints each Optional as is, for example name=Optional[ds1] or profileId=Optional.empty.
      return "DatastoreQuery{" +
            "profileId=" + profileId +
            ", name=" + name +
            ", ids=" + ids +
            ", clusterName=" + clusterName +
            ", maintenanceMode=" + maintenanceMode +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
