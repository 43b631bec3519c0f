/*
 * Describes how a vApp's networks are to be set up: a list of bridge org vdc networks, a list of
 * source-to-destination network mappings, and the flags and resolution mode that go with them.
 * OrgVdcNetwork is a plain id and name pair, and VAppNetworkMapping joins a source network name
 * with a source and a destination OrgVdcNetwork. Instances are immutable; each with-method builds
 * a new instance through the full constructor and copies every other field from the current one.
 * Jackson reads the type through the annotated constructor, and equals and hashCode compare all
 * fields, nested types included.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Represents the network settings for a vApp. */
@ApiModel(description = "Represents the network settings for a vApp.")
public class VAppNetworkSettings {

  /**
   * Value pair used both as a bridge entry and as either end of a mapping; either field may be
   * null.
   */
  @ApiModel(description = "Represents the org vdc network settings for a vApp.")
  public static class OrgVdcNetwork {
    @ApiModelProperty(value = "${orgVdcNetwork.id.description}", example = "${orgVdcNetwork.id.example}")
    public final String id;

    @ApiModelProperty(value = "${orgVdcNetwork.name.description}", example = "${orgVdcNetwork.name.example}")
    public final String name;

    @JsonCreator
    public OrgVdcNetwork(
        @JsonProperty("id") String id, @JsonProperty("name") String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // The getClass comparison means an instance of a subclass never equals an OrgVdcNetwork,
      // unlike a check with instanceof.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      OrgVdcNetwork that = (OrgVdcNetwork) o;
      // Objects.equals treats two nulls as equal, so two networks whose id and name are both null
      // compare equal.
      return Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, name);
    }

    @Override
    public String toString() {
      return "OrgVdcNetwork{id='" + id + '\'' + ", name='" + name + '\'' + '}';
    }
  }

  /**
   * One entry of networkMappings; it only groups its three fields and does not check that they are
   * set or that source and destination differ.
   */
  @ApiModel(description = "Represents the network mapping settings for a vApp.")
  public static class VAppNetworkMapping {
    @ApiModelProperty(value = "${vAppNetworkSettings.sourceNetworkName.description}", example = "${vAppNetworkSettings.sourceNetworkName.example}")
    public final String sourceNetworkName;

    @ApiModelProperty(value = "${vAppNetworkSettings.sourceOrgVdcNetwork.description}")
    public final OrgVdcNetwork sourceOrgVdcNetwork;

    @ApiModelProperty(value = "${vAppNetworkSettings.destinationOrgVdcNetwork.description}")
    public final OrgVdcNetwork destinationOrgVdcNetwork;

    @JsonCreator
    public VAppNetworkMapping(
        @JsonProperty("sourceNetworkName") String sourceNetworkName,
        @JsonProperty("sourceOrgVdcNetwork") OrgVdcNetwork sourceOrgVdcNetwork,
        @JsonProperty("destinationOrgVdcNetwork") OrgVdcNetwork destinationOrgVdcNetwork) {
      this.sourceNetworkName = sourceNetworkName;
      this.sourceOrgVdcNetwork = sourceOrgVdcNetwork;
      this.destinationOrgVdcNetwork = destinationOrgVdcNetwork;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      VAppNetworkMapping that = (VAppNetworkMapping) o;
      // The nested OrgVdcNetwork values are compared with their own equals, so the check goes down
      // to each id and name.
      return Objects.equals(sourceNetworkName, that.sourceNetworkName) && Objects.equals(sourceOrgVdcNetwork, that.sourceOrgVdcNetwork) && Objects.equals(destinationOrgVdcNetwork, that.destinationOrgVdcNetwork);
    }

    @Override
    public int hashCode() {
      return Objects.hash(sourceNetworkName, sourceOrgVdcNetwork, destinationOrgVdcNetwork);
    }

    @Override
    public String toString() {
      // The source network name is printed under the label networkName, which matters when
      // searching logs for this field.
      return "VAppNetworkMapping{" +
          "networkName='" + sourceNetworkName + '\'' +
          ", sourceOrgVdcNetwork=" + sourceOrgVdcNetwork +
          ", destinationOrgVdcNetwork=" + destinationOrgVdcNetwork +
          '}';
    }
  }

  /**
   * Never null after construction: the constructor turns null into an empty list and wraps the
   * result as read-only.
   */
  @ApiModelProperty("${vAppNetworkSettings.bridgeOrgVdcNetworks.description}")
  public final List<OrgVdcNetwork> bridgeOrgVdcNetworks;

  /**
   * Stored exactly as passed, so it may be null and is not wrapped as read-only.
   */
  @ApiModelProperty("${vAppNetworkSettings.networkMappings.description}")
  @Since("3.5")
  public final List<VAppNetworkMapping> networkMappings;

  /**
   * Boxed, so an absent value stays null, which is kept apart from false and compared as a
   * distinct value in equals.
   */
  @ApiModelProperty(
      value = "${vAppNetworkSettings.copySourceNetworks.description}",
      example = "${vAppNetworkSettings.copySourceNetworks.example}")
  @Since("3.5")
  public final Boolean copySourceNetworks;

  /**
   * Primitive, so unlike copySourceNetworks it can never hold null.
   */
  @ApiModelProperty(
      value = "${vAppNetworkSettings.bulkConnectVmNics.description}",
      example = "${vAppNetworkSettings.bulkConnectVmNics.example}")
  public final boolean bulkConnectVmNics;

  /**
   * Free-form string; the convenience constructor sets "EXPLICIT", and nothing here checks other
   * values.
   */
  @ApiModelProperty(
          value = "${vAppNetworkSettings.resolutionType.description}",
          example = "${vAppNetworkSettings.resolutionType.example}")
  @Since("4.6")
  public final String resolutionType;

  /** Constructor for this class with all parameters explicitly set. */
  @JsonCreator
  public VAppNetworkSettings(
      @JsonProperty("networkMappings") List<VAppNetworkMapping> networkMappings,
      @JsonProperty("copySourceNetworks") Boolean copySourceNetworks,
      @JsonProperty("bridgeOrgVdcNetworks") List<OrgVdcNetwork> bridgeOrgVdcNetworks,
      @JsonProperty("bulkConnectVmNics") boolean bulkConnectVmNics,
      @JsonProperty("resolutionType") String resolutionType) {
    this.networkMappings = networkMappings;
    this.copySourceNetworks = copySourceNetworks;
    // unmodifiableList gives a read-only view of the caller's list rather than a copy, so later
    // changes the caller makes to that list show through this field.
    this.bridgeOrgVdcNetworks = Collections.unmodifiableList(
        bridgeOrgVdcNetworks != null ? bridgeOrgVdcNetworks : Collections.emptyList());
    this.bulkConnectVmNics = bulkConnectVmNics;
    this.resolutionType = resolutionType;
  }

  /**
   * Creates VAppNetworkSettings with the given bridge org vdc networks and lets other parameters be set to
   * defaults.
   */
  public VAppNetworkSettings(List<OrgVdcNetwork> bridgeOrgVdcNetworks) {
    // Defaults are no mappings, copySourceNetworks true, bulkConnectVmNics false and
    // resolutionType "EXPLICIT"; a null argument still yields an empty bridge list.
    this(Collections.emptyList(), true, bridgeOrgVdcNetworks, false, "EXPLICIT");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    VAppNetworkSettings that = (VAppNetworkSettings) o;
    // The primitive flag is compared with ==, then each reference field with Objects.equals, so a
    // null field equals only null.
    return bulkConnectVmNics == that.bulkConnectVmNics
        && Objects.equals(bridgeOrgVdcNetworks, that.bridgeOrgVdcNetworks)
        && Objects.equals(networkMappings, that.networkMappings)
        && Objects.equals(copySourceNetworks, that.copySourceNetworks)
        && Objects.equals(resolutionType, that.resolutionType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bridgeOrgVdcNetworks, networkMappings, copySourceNetworks, bulkConnectVmNics, resolutionType);
  }

  @Override
  public String toString() {
    return "VAppNetworkSettings{"
        + "bridgeOrgVdcNetworks=" + bridgeOrgVdcNetworks
        + ", networkMappings=" + networkMappings
        + ", copySourceNetworks=" + copySourceNetworks
        + ", bulkConnectVmNics=" + bulkConnectVmNics
        + ", resolutionType='" + resolutionType + '\''
        + '}';
  }

  /**
   * Replaces the mappings and copies the other four fields; the receiver itself is left unchanged.
   */
  public VAppNetworkSettings withNetworkMappings(List<VAppNetworkMapping> networkMappings) {
    return new VAppNetworkSettings(
        networkMappings, copySourceNetworks, bridgeOrgVdcNetworks, bulkConnectVmNics, resolutionType);
  }

  /**
   * A null argument becomes an empty read-only list in the new instance, just as in the
   * constructor.
   */
  public VAppNetworkSettings withBridgeOrgVdcNetworks(List<OrgVdcNetwork> bridgeOrgVdcNetworks) {
    return new VAppNetworkSettings(
        networkMappings, copySourceNetworks, bridgeOrgVdcNetworks, bulkConnectVmNics, resolutionType);
  }

  public VAppNetworkSettings withBulkConnectVmNics(boolean bulkConnectVmNics) {
    return new VAppNetworkSettings(
        networkMappings, copySourceNetworks, bridgeOrgVdcNetworks, bulkConnectVmNics, resolutionType);
  }

  /**
   * Example: new VAppNetworkSettings(list).withResolutionType("X") keeps copySourceNetworks true
   * and the empty mappings from the convenience defaults and changes only the mode.
   */
  public VAppNetworkSettings withResolutionType(String resolutionType) {
    return new VAppNetworkSettings(
        networkMappings, copySourceNetworks, bridgeOrgVdcNetworks, bulkConnectVmNics, resolutionType);
  }
}
