/*
 * Embedded value that stores per-replication VM settings in DmReplicationEntity's row. It keeps
 * the excluded disk keys as a comma-joined string and converts them to and from integers.
 */
package com.vmware.h4.manager.h4dm.jpa;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class DmReplicationSettingsEntity {

   private String vcId;
   private String vmId;
   private String description;
   private String externalKey;
   private Date initialSyncTime;

   @Column(length = 510)
   private String excludedDiskKeys;

   public DmReplicationSettingsEntity() {
   }

   public DmReplicationSettingsEntity(String vcId, String vmId, String description, String externalKey, List<Integer> excludedDiskKeys, Date initialSyncTime) {
      this.vcId = vcId;
      this.vmId = vmId;
      this.description = description;
      this.externalKey = externalKey;
      this.initialSyncTime = initialSyncTime;
      // Goes through the setter so the list is flattened the same way as in later updates, which
      // means a null list throws here.
      setExcludedDiskKeys(excludedDiskKeys);
   }

   public String getVcId() {
      return vcId;
   }

   public String getVmId() {
      return vmId;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getExternalKey() {
      return externalKey;
   }

   public Date getInitialSyncTime() {
      return initialSyncTime;
   }

   /**
    * Null or blank storage gives an empty array; otherwise each piece is parsed, so "2000,2001"
    * yields {2000, 2001}. A non-numeric piece throws NumberFormatException.
    */
   public int[] getExcludedDiskKeys() {
      return (excludedDiskKeys == null) || "".equals(excludedDiskKeys.trim())  ?  new int[0]  :  
         Arrays.stream(excludedDiskKeys.split(",")).mapToInt(key -> Integer.parseInt(key)).toArray();
   }

   /**
    * An empty list stores "", which getExcludedDiskKeys maps back to an empty array.
    */
   public void setExcludedDiskKeys(List<Integer> excludedDiskKeys) {
      this.excludedDiskKeys = String.join(",",
        excludedDiskKeys.stream().map(key -> String.valueOf(key)).collect(Collectors.toList()));
   }
}
