/*
 * Embeddable value holding a source VM's name, guest OS, CPU count, cores per socket, memory
 * capacity, NIC list and a further string field, stored as columns of the owning entity. The NIC
 * list is flattened into a single comma-separated string of alternating key and MAC values. It is
 * parsed back on read, and any malformed content yields an empty list. toSourceVmInfo converts the
 * stored fields back into the API SourceVmInfo.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.common.api.SourceVmInfo;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Embeddable;

import org.apache.commons.lang.StringUtils;

@Embeddable
public class SourceVmInfoEntity {
   private String sourceVmName;
   private String sourceVmGuestOs;
   private Integer sourceVmNumCpu;
   private Integer sourceVmNumCoresPerSocket;
   private Integer sourceVmMemoryCapacity;
   private String sourceVmNics;
   private String sourceVmVhv;

   public SourceVmInfoEntity() {
   }

   public SourceVmInfoEntity(final String sourceVmName,
                             final String sourceVmGuestOs,
                             final Integer sourceVmNumCpu,
                             final Integer sourceVmNumCoresPerSocket,
                             final Integer sourceVmMemoryCapacity,
                             final List<SourceNicInfo> sourceVmNics,
                             final String sourceVmVhv) {
      this.sourceVmName = sourceVmName;
      this.sourceVmGuestOs = sourceVmGuestOs;
      this.sourceVmNumCpu = sourceVmNumCpu;
      this.sourceVmNumCoresPerSocket = sourceVmNumCoresPerSocket;
      this.sourceVmMemoryCapacity = sourceVmMemoryCapacity;
      // A null NIC list leaves the column null. Otherwise each NIC adds two items, so
      // [(4000,"m1"),(4001,"m2")] is stored as "4000,m1,4001,m2". A comma inside a MAC value would
      // shift the pairs.
      if (sourceVmNics != null) {
         List<CharSequence> nicsStrings = sourceVmNics.stream()
               .map(n -> n.nicKey + "," + n.macAddress)
               .collect(Collectors.toList());
         this.sourceVmNics = String.join(",", nicsStrings);
      }
      this.sourceVmVhv = sourceVmVhv;
   }

   public String getSourceVmName() {
      return sourceVmName;
   }

   public Integer getSourceVmNumCpu() {
      return sourceVmNumCpu;
   }

   public Integer getSourceVmNumCoresPerSocket() {
      return sourceVmNumCoresPerSocket;
   }

   public Integer getSourceVmMemoryCapacity() {
      return sourceVmMemoryCapacity;
   }

   public SourceVmInfo toSourceVmInfo() {
      return new SourceVmInfo(sourceVmName,
                              sourceVmGuestOs,
                              sourceVmNumCpu,
                              sourceVmNumCoresPerSocket,
                              sourceVmMemoryCapacity,
                              getSourceVmNics(),
                              sourceVmVhv);
   }

   /**
    * Parses the stored string back into key and MAC pairs. A blank value, an odd number of parts
    * or any non-integer key returns the shared immutable empty list instead of a partial result.
    * For example "4000,m1,4001" has three parts and gives an empty list.
    */
   public List<SourceNicInfo> getSourceVmNics() {
      if (StringUtils.isBlank(sourceVmNics)) {
         return Collections.EMPTY_LIST;
      }
      List<SourceNicInfo> result = new ArrayList<>();
      String[] nicStrings = sourceVmNics.split(",");
      if (nicStrings.length % 2 != 0) {
         return Collections.EMPTY_LIST;
      }
      // The index advances by two only after a pair parses. Any failure leaves the loop by
      // returning early.
      for (int i = 0; i < nicStrings.length;) {
         try {
            result.add(new SourceNicInfo(Integer.parseInt(nicStrings[i]), nicStrings[i + 1]));
            i += 2;
         } catch (Exception e) {
            return Collections.EMPTY_LIST;
         }
      }
      return result;
   }
}
