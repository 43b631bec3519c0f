/*
 * Holds the settings for one VM network adapter as an immutable value. The Swagger text for each
 * field is given as ${...} keys, and the IP allocation mode is limited to the nested enum. Jackson
 * builds it through the annotated constructor, and withNetwork and withResolutionType return
 * copies. VmNetworkSettings holds a list of these and relies on their equals and hashCode for its
 * own.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Network Settings for Virtual Machine's NIC.")
public class VmNicSettings {

   /**
    * With Jackson's default settings, these constants are read and written by their exact names,
    * so JSON must carry one of the four names as written. Any other text, including a different
    * letter case, fails deserialization.
    */
   @ApiModel(description = "The mode to be used for IP address allocation.")
   public enum IpAddressAllocationMode {
      POOL,
      DHCP,
      MANUAL,
      NONE
   }

   /**
    * A primitive int, so a nicIndex missing from JSON becomes 0 under Jackson's default handling
    * and cannot be told apart from index 0.
    */
   @ApiModelProperty(value = "${vmNicSettings.nicIndex.description}", example = "${vmNicSettings.nicIndex.example}")
   public final int nicIndex;

   /**
    * A Boolean here, unlike the primitive boolean in VmNicDescriptor, so it stays null when not
    * supplied.
    */
   @ApiModelProperty(
         value = "${vmNicSettings.isConnected.description}",
         example = "${vmNicSettings.isConnected.example}")
   public final Boolean isConnected;

   /**
    * A primitive boolean, so an absent resetMacAddress reads as false and no "not given" state
    * exists for it.
    */
   @ApiModelProperty(
         value = "${vmNicSettings.resetMacAddress.description}",
         example = "${vmNicSettings.resetMacAddress.example}")
   public final boolean resetMacAddress;

   @ApiModelProperty(value = "${vmNicSettings.network.description}", example = "${vmNicSettings.network.example}")
   public final String network;

   @ApiModelProperty(value = "${vmNicSettings.ipAddress.description}", example = "${vmNicSettings.ipAddress.example}")
   public final String ipAddress;

   /**
    * Null is allowed and means no mode was given, which is distinct from the NONE constant.
    */
   @ApiModelProperty(
         value = "${vmNicSettings.ipAddressAllocationMode.description}",
         example = "${vmNicSettings.ipAddressAllocationMode.example}")
   public final IpAddressAllocationMode ipAddressAllocationMode;

   @Since("3.5")
   @ApiModelProperty(
         value = "${vmNicSettings.externalIpAddress.description}",
         example = "${vmNicSettings.externalIpAddress.example}")
   public final String externalIpAddress;

   @Since("3.5")
   @ApiModelProperty(
         value = "${vmNicSettings.networkAdapterType.description}",
         example = "${vmNicSettings.networkAdapterType.example}")
   public final String networkAdapterType;

   @Since("3.5")
   @ApiModelProperty(
         value = "${vmNicSettings.needsCustomization.description}",
         example = "${vmNicSettings.needsCustomization.example}")
   public final Boolean needsCustomization;
   
   @Since("3.5")
   @ApiModelProperty(
         value = "${vmNicSettings.macAddress.description}",
         example = "${vmNicSettings.macAddress.example}")
   public final String macAddress;

   @Since("4.6")
   @ApiModelProperty(
         value = "${vmNicSettings.resolutionType.description}",
         example = "${vmNicSettings.resolutionType.example}")
   public final String resolutionType;

   /**
    * Takes eleven parameters in this order; both with-methods pass all of them by position, so
    * changing the order or the count requires updating those methods too.
    */
   @JsonCreator
   public VmNicSettings(
         @JsonProperty("nicIndex") int nicIndex,
         @JsonProperty("isConnected") Boolean isConnected,
         @JsonProperty("resetMacAddress") boolean resetMacAddress,
         @JsonProperty("network") String network,
         @JsonProperty("ipAddress") String ipAddress,
         @JsonProperty("ipAddressAllocationMode") IpAddressAllocationMode ipAddressAllocationMode,
         @JsonProperty("externalIpAddress") String externalIpAddress,
         @JsonProperty("networkAdapterType") String networkAdapterType,
         @JsonProperty("needsCustomization") Boolean needsCustomization,
         @JsonProperty("macAddress") String macAddress,
         @JsonProperty("resolutionType") String resolutionType) {
      this.nicIndex = nicIndex;
      this.isConnected = isConnected;
      this.resetMacAddress = resetMacAddress;
      this.network = network;
      this.ipAddress = ipAddress;
      this.ipAddressAllocationMode = ipAddressAllocationMode;
      this.externalIpAddress = externalIpAddress;
      this.networkAdapterType = networkAdapterType;
      this.needsCustomization = needsCustomization;
      this.macAddress = macAddress;
      this.resolutionType = resolutionType;
   }

   /**
    * Returns a copy with only network replaced; index, addresses, mode and MAC stay as they were.
    */
   public VmNicSettings withNetwork(String network) {
      return new VmNicSettings(nicIndex, isConnected, resetMacAddress, network, ipAddress, ipAddressAllocationMode,
                               externalIpAddress, networkAdapterType, needsCustomization, macAddress, resolutionType);
   }

   /**
    * Returns a copy with only resolutionType replaced; because equals compares this field, a copy
    * with a different value is not equal to the original.
    */
   public VmNicSettings withResolutionType(String resolutionType) {
      return new VmNicSettings(nicIndex, isConnected, resetMacAddress, network, ipAddress, ipAddressAllocationMode,
                               externalIpAddress, networkAdapterType, needsCustomization, macAddress, resolutionType);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmNicSettings that = (VmNicSettings) o;
      // The primitives and the enum are compared with ==, which is correct for enums because each
      // constant exists only once. The remaining fields use Objects.equals, so two nulls match.
      return nicIndex == that.nicIndex &&
             resetMacAddress == that.resetMacAddress &&
             Objects.equals(isConnected, that.isConnected) &&
             Objects.equals(network, that.network) &&
             Objects.equals(ipAddress, that.ipAddress) &&
             ipAddressAllocationMode == that.ipAddressAllocationMode &&
             Objects.equals(externalIpAddress, that.externalIpAddress) &&
             Objects.equals(networkAdapterType, that.networkAdapterType) &&
             Objects.equals(needsCustomization, that.needsCustomization) &&
             Objects.equals(macAddress, that.macAddress) &&
             Objects.equals(resolutionType, that.resolutionType);
   }

   @Override
   public int hashCode() {
      // Hashes the same eleven fields that equals compares, so equal settings hash alike, and so
      // do lists of them in VmNetworkSettings.
      return Objects.hash(nicIndex, isConnected, resetMacAddress, network, ipAddress, ipAddressAllocationMode,
                          externalIpAddress, networkAdapterType, needsCustomization, macAddress, resolutionType);
   }

   @Override
   public String toString() {
      // Prints every field as stored; string fields are wrapped in quotes, so a null one shows as
      // 'null', while the enum prints by its constant name or as a bare null.
      return "VmNicSettings{" +
             "nicIndex=" + nicIndex +
             ", isConnected=" + isConnected +
             ", resetMacAddress=" + resetMacAddress +
             ", network='" + network + '\'' +
             ", ipAddress='" + ipAddress + '\'' +
             ", ipAddressAllocationMode=" + ipAddressAllocationMode +
             ", externalIpAddress='" + externalIpAddress + '\'' +
             ", networkAdapterType='" + networkAdapterType + '\'' +
             ", needsCustomization=" + needsCustomization +
             ", macAddress='" + macAddress + '\'' +
             ", resolutionType='" + resolutionType + '\'' +
             '}';
   }
}
