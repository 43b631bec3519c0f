/*
 * JSON-deserializable message pairing LWD settings with a list of VM config infos, with value
 * equality over both fields.
 */
package com.vmware.h4.replicator.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;

import java.util.List;

public class ManagerSync {
   public final LwdSettings lwdSettings;
   public final List<VmConfigInfo> persistedInfos;

   /**
    * The list arrives under the JSON key "sourceVmConfigs" but is stored in the field
    * persistedInfos.
    */
   @JsonCreator
   public ManagerSync(@JsonProperty("lwdSettings")LwdSettings lwdSettings,
                      @JsonProperty("sourceVmConfigs")List<VmConfigInfo> sourceVmConfigs) {
      this.lwdSettings = lwdSettings;
      this.persistedInfos = sourceVmConfigs;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // instanceof, unlike the getClass() checks elsewhere in this package, lets a subclass
      // instance compare equal.
      if (!(o instanceof ManagerSync)) return false;

      ManagerSync that = (ManagerSync) o;

      // Two null lwdSettings count as equal; one null and one non-null do not.
      if (lwdSettings != null ? !lwdSettings.equals(that.lwdSettings) : that.lwdSettings != null) return false;
      return persistedInfos != null ? persistedInfos.equals(that.persistedInfos) : that.persistedInfos == null;
   }

   @Override
   public int hashCode() {
      // Standard 31-multiplier combination with null treated as 0. For example, null settings and
      // a list hashing to 7 give 31 * 0 + 7 = 7.
      int result = lwdSettings != null ? lwdSettings.hashCode() : 0;
      result = 31 * result + (persistedInfos != null ? persistedInfos.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "ManagerSync{" +
         "lwdSettings=" + lwdSettings +
         ", persistedInfos=" + persistedInfos +
         '}';
   }
}
