/*
 * Orders VmInfo records by a caller-supplied list of sort keys, each with a field name and a
 * direction. Keys are tried in turn until one tells the two records apart. The field names cpus,
 * memory and encrypted pick their matching comparators, and any other name sorts by VM name.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;

import java.util.Comparator;
import java.util.List;

public class VmInfoComparator implements Comparator<VmInfo> {
   private static Comparator<VmInfo> NAME_COMPARATOR = (vm1, vm2) -> {
      return vm1.name.compareTo(vm2.name);
   };
   private static Comparator<VmInfo> CPUS_COMPARATOR = (vm1, vm2) -> {
      return vm1.cpus - vm2.cpus;
   };
   private static Comparator<VmInfo> MEMORY_COMPARATOR = (vm1, vm2) -> {
      return vm1.memory - vm2.memory;
   };
   /**
    * Compares only whether a crypto key is present; in ascending order unencrypted VMs (false)
    * come before encrypted ones (true).
    */
   private static Comparator<VmInfo> ENCRYPTED_COMPARATOR = (vm1, vm2) -> {
      return Boolean.valueOf(null != vm1.cryptoKey).compareTo(Boolean.valueOf(null != vm2.cryptoKey));
   };
   private final List<SortingInfo> sort;

   public VmInfoComparator(List<SortingInfo> sort) {
      this.sort = sort;
   }

   @Override
   public int compare(VmInfo vm1, VmInfo vm2) {
      // The first sorting field that tells the two apart decides the order; name is the default field
      for (SortingInfo sortingInfo : this.sort) {
         Comparator<VmInfo> comparator = NAME_COMPARATOR;
         if (sortingInfo.field.equals("cpus")) {
            comparator = CPUS_COMPARATOR;
         } else if (sortingInfo.field.equals("memory")) {
            comparator = MEMORY_COMPARATOR;
         } else if (sortingInfo.field.equals("encrypted")) {
            comparator = ENCRYPTED_COMPARATOR;
         }

         // DESC reverses the chosen comparator. With keys [cpus DESC, name ASC], a 4-CPU VM sorts
         // before a 2-CPU one, and two 2-CPU VMs fall back to name order.
         if (sortingInfo.direction == SortingInfo.Direction.DESC) {
            comparator = comparator.reversed();
         }

         int compareResult = comparator.compare(vm1, vm2);
         if (compareResult != 0) {
            return compareResult;
         }
      }

      // Reached when every key ties or the sort list is empty, so the two records count as equal
      // and a stable sort keeps their input order.
      return 0;
   }
}
