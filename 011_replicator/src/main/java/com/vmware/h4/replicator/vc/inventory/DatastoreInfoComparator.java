/*
 * Orders DatastoreInfo values by a list of sort criteria, checked in turn. Each criterion picks a
 * field comparator and may reverse it, and the first criterion that finds the two values different
 * decides the result.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.h4.common.api.spaf.DatastoreQuery;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Class for comparing datastores in catalog according to the sorting criteria
 */

public class DatastoreInfoComparator implements Comparator<DatastoreInfo> {
   /**
    * Compares names directly. The cluster-name and maintenance-mode comparators below turn null
    * into "", so a null sorts first in ascending order.
    */
   private static final Comparator<DatastoreInfo> NAME_COMPARATOR = (ds1, ds2) -> ds1.name.compareTo(ds2.name);
   private static final Comparator<DatastoreInfo> CLUSTER_NAME_COMPARATOR = (ds1, ds2) -> Objects.toString(ds1.clusterName, "").compareTo(Objects.toString(ds2.clusterName, ""));
   private static final Comparator<DatastoreInfo> MAINTENANCE_MODE_COMPARATOR = (ds1, ds2) -> Objects.toString(ds1.maintenanceMode, "").compareTo(Objects.toString(ds2.maintenanceMode, ""));
   private static final Comparator<DatastoreInfo> USED_CAPACITY_COMPARATOR = (ds1, ds2) -> Long.compare(ds1.usedCapacity, ds2.usedCapacity);
   private static final Comparator<DatastoreInfo> TOTAL_CAPACITY_COMPARATOR = (ds1, ds2) -> Long.compare(ds1.totalCapacity, ds2.totalCapacity);
   /**
    * Sort criteria in priority order. An empty list makes every pair compare as equal.
    */
   private final List<SortingInfo> sort;

   public DatastoreInfoComparator(List<SortingInfo> sort) {
      this.sort = sort;
   }

   @Override
   public int compare(DatastoreInfo vm1, DatastoreInfo vm2) {
      for (SortingInfo sortingInfo : sort) {
         // Any field that is not one of the four recognised constants falls back to sorting by
         // name. Each field must be non-null, because equals is called on it.
         Comparator<DatastoreInfo> comparator = NAME_COMPARATOR;
         if (sortingInfo.field.equals(DatastoreQuery.SORTING_FIELD_CLUSTER_NAME)) {
            comparator = CLUSTER_NAME_COMPARATOR;
         } else if (sortingInfo.field.equals(DatastoreQuery.SORTING_FIELD_MAINTENANCE_MODE)) {
            comparator = MAINTENANCE_MODE_COMPARATOR;
         } else if (sortingInfo.field.equals(DatastoreQuery.SORTING_FIELD_USED_CAPACITY)) {
            comparator = USED_CAPACITY_COMPARATOR;
         } else if (sortingInfo.field.equals(DatastoreQuery.SORTING_FIELD_TOTAL_CAPACITY)) {
            comparator = TOTAL_CAPACITY_COMPARATOR;
         }

         if (sortingInfo.direction == SortingInfo.Direction.DESC) {
            comparator = comparator.reversed();
         }

         // Example with sort [clusterName ASC, usedCapacity DESC], A = (c1, 10) and B = (c1, 20).
         // The cluster names tie, so the loop goes on to used capacity. The reversed Long.compare
         // gives 1, so A is placed after B.
         int compareResult = comparator.compare(vm1, vm2);

         if (compareResult == 0) {
            continue;
         }

         return compareResult;
      }

      return 0;
   }
}
