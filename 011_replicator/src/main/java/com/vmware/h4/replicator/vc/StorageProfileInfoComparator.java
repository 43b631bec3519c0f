/*
 * Orders storage profiles by a list of sort criteria applied in turn. Each criterion moves on to
 * the next only when two profiles tie on it. Any field other than the encryption flag sorts by
 * name.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.api.spaf.StorageProfileQuery;
import com.vmware.h4.replicator.api.inventory.StorageProfileInfo;

import java.util.Comparator;
import java.util.List;

/**
 * Comparator for the StorageProfileInfo class. This sort of information arrived as a list of
 * sorting criteria. Current implementation supports name and isEncryptionEnabled.
 */
public class StorageProfileInfoComparator implements Comparator<StorageProfileInfo> {

   /**
    * Uses String.compareTo, which is case-sensitive, so "B" sorts before "a".
    */
   private static Comparator<StorageProfileInfo> NAME_COMPARATOR = (sp1, sp2) -> sp1.name.compareTo(sp2.name);
   /**
    * Uses Boolean.compareTo, so false sorts before true.
    */
   private static Comparator<StorageProfileInfo> IS_ENCRYPTION_ENABLED_COMPARATOR = (sp1, sp2) -> ((Boolean) sp1.isEncryptionEnabled).compareTo(sp2.isEncryptionEnabled);

   private final List<SortingInfo> sort;

   public StorageProfileInfoComparator(List<SortingInfo> sort) {
      this.sort = sort;
   }

   @Override
   public int compare(StorageProfileInfo sp1, StorageProfileInfo sp2) {
      for (SortingInfo sortingInfo : sort) {
         Comparator<StorageProfileInfo> comparator = NAME_COMPARATOR;
         // Any other field value, including an unknown one, falls back to name ordering.
         if (sortingInfo.field.equals(StorageProfileQuery.SORTING_FIELD_IS_ENCRYPTION_ENABLED)) {
            comparator = IS_ENCRYPTION_ENABLED_COMPARATOR;
         }

         // With DESC on the encryption flag, a true profile sorts before a false one.
         if (sortingInfo.direction == SortingInfo.Direction.DESC) {
            comparator = comparator.reversed();
         }

         int compareResult = comparator.compare(sp1, sp2);
         if (compareResult == 0) {
            continue;
         }

         return compareResult;
      }

      // An empty sort list, or a tie on every criterion, makes the profiles equal.
      return 0;
   }
}
