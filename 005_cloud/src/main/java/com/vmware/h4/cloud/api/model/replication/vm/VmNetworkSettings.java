/*
 * Holds a VM's network settings as one immutable value: an optional primary NIC index, a list of
 * per-NIC VmNicSettings, a flag for copying source NIC settings, and a resolution type. Jackson
 * builds it through the annotated constructor, and the two with-methods return altered copies.
 * equals, hashCode and toString rely on the nested VmNicSettings for the list.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@ApiModel(description = "Network Settings for a Virtual Machine.")
public class VmNetworkSettings {

   /**
    * A shared default with no primary NIC index and no resolution type, copySourceNicSettings set
    * to true and, through the constructor's null handling, an empty nics list.
    */
   public static final VmNetworkSettings DEFAULT_VM_NETWORK_SETTINGS = new VmNetworkSettings(null, null, true, null);

   @ApiModelProperty(
         value = "${vmNetworkSettings.primaryNicIndex.description}",
         example = "${vmNetworkSettings.primaryNicIndex.example}")
   public final Integer primaryNicIndex;

   @ApiModelProperty(value = "${vmNetworkSettings.nics.description}")
   public final List<VmNicSettings> nics;

   @ApiModelProperty(
         value = "${vmNetworkSettings.copySourceNicSettings.description}",
         example = "${vmNetworkSettings.copySourceNicSettings.example}")
   @Since("3.5")
   public final Boolean copySourceNicSettings;

   @ApiModelProperty(
         value = "${vmNetworkSettings.resolutionType.description}",
         example = "${vmNetworkSettings.resolutionType.example}")
   @Since("4.6")
   public final String resolutionType;

   @JsonCreator
   public VmNetworkSettings(
         @JsonProperty("primaryNicIndex") Integer primaryNicIndex,
         @JsonProperty("nics") List<VmNicSettings> nics,
         @JsonProperty("copySourceNicSettings") Boolean copySourceNicSettings,
         @JsonProperty("resolutionType") String resolutionType) {
      this.primaryNicIndex = primaryNicIndex;
      // A null list, whether from JSON without "nics" or from withNics(null), becomes
      // Collections.emptyList(), so nics is never null, and that empty list is immutable. A
      // non-null list is stored as the same reference without copying, so later changes made by
      // the caller show through. Since an empty list equals any empty list, the default instance
      // equals one built with an empty ArrayList and the same other fields.
      this.nics = nics != null ? nics : Collections.emptyList();
      this.copySourceNicSettings = copySourceNicSettings;
      this.resolutionType = resolutionType;
   }

   /**
    * Returns a copy with only nics replaced; passing null again yields the empty list.
    */
   public VmNetworkSettings withNics(List<VmNicSettings> nics) {
      return new VmNetworkSettings(primaryNicIndex, nics, copySourceNicSettings, resolutionType);
   }

   /**
    * Returns a copy with only resolutionType replaced; the nics list reference is shared with the
    * original, not copied.
    */
   public VmNetworkSettings withResolutionType(String resolutionType) {
      return new VmNetworkSettings(primaryNicIndex, nics, copySourceNicSettings, resolutionType);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmNetworkSettings that = (VmNetworkSettings) o;
      return Objects.equals(primaryNicIndex, that.primaryNicIndex) &&
             Objects.equals(nics, that.nics) &&
             Objects.equals(copySourceNicSettings, that.copySourceNicSettings) &&
             Objects.equals(resolutionType, that.resolutionType);
   }

   @Override
   public int hashCode() {
      return Objects.hash(primaryNicIndex, nics, copySourceNicSettings, resolutionType);
   }

   @Override
   public String toString() {
      return "VmNetworkSettings{" +
             "primaryNicIndex=" + primaryNicIndex +
             ", nics=" + nics +
             ", copySourceNicSettings=" + copySourceNicSettings +
             ", resolutionType='" + resolutionType + '\'' +
             '}';
   }
}
