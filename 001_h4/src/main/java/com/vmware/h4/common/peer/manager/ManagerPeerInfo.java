/*
 * Holds an immutable description of a replication peer that Jackson builds from JSON through the
 * annotated constructor and that the Swagger annotations document for the API. Every field is
 * public and final, so callers read the fields directly and never change them. To change the
 * connection state, a caller uses withPeerState, which returns a new object with all other values
 * copied. equals, hashCode and toString all cover the same eleven fields, so two objects with
 * equal field values count as equal and hash alike.
 */
package com.vmware.h4.common.peer.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.peer.PeerState;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Api(value = "${manager.peer.info.example}")
@ApiModel(description = "Contains information of a remote peer.")
public class ManagerPeerInfo {

   @ApiModelProperty(
      value = "The ID of the remote peer.",
      example = "3fe01842-3acb-4330-8c66-aab5a0a7a09c")
   public final UUID id;

   @ApiModelProperty(
      value = "Indicates whether this peer is local.",
      example = "false")
   public final boolean isLocal;

   @ApiModelProperty(
      value = "The state of the connection to the peer.",
      example = "{\"incomingCommError\":null,\"outgoingCommError\":null}")
   public final PeerState state;

   @ApiModelProperty(
      value = "The URL of the public service endpoint of the remote site.",
      example = "https://10.71.248.18:8048/")
   public final String apiPublicUrl;

   @ApiModelProperty(
      value = "The version of the API.",
      example = "4.6")
   public final String apiVersion;

   @ApiModelProperty(
      value = "The name of the site.",
      example = "mysitename")
   public final String site;

   @ApiModelProperty(
      value = "Optional description of the site.",
      example = "Some description.")
   public final String description;

   @ApiModelProperty(
      value = "The URL that the local site uses for communication with the remote site.",
      example = "https://tn-de843b57-5958-4b5a-b7bd-47f971ee4853.tunnel.example:8048/")
   public final String apiUrl;

   @ApiModelProperty(
      value = "The fingerprint of the peer site's SSL certificate.",
      example = "SHA-256:43:1D:24:8E:A8:C7:67:0F:9F:A9:54:3D:4C:98:7B:3E:61:3F:E8:AD:D8:A5:59:98:00:FA:5D:55:AF:55:A2:92")
   public final String apiThumbprint;

   @ApiModelProperty(
      value = "Indicates whether the remote peer is a provider site.",
      example = "true")
   public final boolean isProviderDeployment;

   @ApiModelProperty(
      value = "Base-64 encoded certificate of the tunnel of the remote peer.",
      example = "MIIDbTCCA...")
   @Since("4.5")
   public final String peerTunnelCert;

   /**
    * The parameter order differs from the field declaration order: site, description and apiUrl
    * come right after id, and apiThumbprint follows apiPublicUrl. Positional callers such as
    * withPeerState must follow this order. No argument is checked, so nulls from JSON or from
    * callers are stored unchanged.
    */
   @JsonCreator
   public ManagerPeerInfo(
         @JsonProperty("id") UUID id,
         @JsonProperty("site") String site,
         @JsonProperty("description") String description,
         @JsonProperty("apiUrl") String apiUrl,
         @JsonProperty("apiPublicUrl") String apiPublicUrl,
         @JsonProperty("apiThumbprint") String apiThumbprint,
         @JsonProperty("isLocal") boolean isLocal,
         @JsonProperty("state") PeerState state,
         @JsonProperty("apiVersion") String apiVersion,
         @JsonProperty("isProviderDeployment") boolean isProviderDeployment,
         @JsonProperty("peerTunnelCert") String peerTunnelCert) {
      this.id = id;
      this.site = site;
      this.description = description;
      this.apiUrl = apiUrl;
      this.apiThumbprint = apiThumbprint;
      this.apiPublicUrl = apiPublicUrl;
      this.isLocal = isLocal;
      this.state = state;
      this.apiVersion = apiVersion;
      this.isProviderDeployment = isProviderDeployment;
      this.peerTunnelCert = peerTunnelCert;
   }

   /**
    * Returns a copy in which only state is replaced and the receiver is left unchanged. The
    * arguments repeat the constructor order exactly. A field added to the class must also be
    * passed here, or the copies would silently lose it.
    */
   public ManagerPeerInfo withPeerState(PeerState state) {
      return new ManagerPeerInfo(
            id,
            site,
            description,
            apiUrl,
            apiPublicUrl,
            apiThumbprint,
            isLocal,
            state,
            apiVersion,
            isProviderDeployment,
            peerTunnelCert);
   }

   /**
    * Prints every field, including the full peerTunnelCert. String fields are wrapped in single
    * quotes, so a null site prints as site='null'.
    */
   @Override
   public String toString() {
      return "ManagerPeerInfo{" +
            "id=" + id +
            ", isLocal=" + isLocal +
            ", state=" + state +
            ", apiPublicUrl='" + apiPublicUrl + '\'' +
            ", apiVersion='" + apiVersion + '\'' +
            ", site='" + site + '\'' +
            ", description='" + description + '\'' +
            ", apiUrl='" + apiUrl + '\'' +
            ", apiThumbprint='" + apiThumbprint + '\'' +
            ", isProviderDeployment=" + isProviderDeployment +
            ", peerTunnelCert='" + peerTunnelCert + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass comparison, rather than instanceof, means a subclass instance is never equal
      // to a plain ManagerPeerInfo, even when all fields match.
      if (o == null || getClass() != o.getClass()) return false;
      ManagerPeerInfo that = (ManagerPeerInfo) o;
      // The two primitive flags are compared first, which is cheap. Objects.equals then treats two
      // nulls in the same field as equal, so objects built from sparse JSON can still match.
      return isLocal == that.isLocal &&
            isProviderDeployment == that.isProviderDeployment &&
            Objects.equals(id, that.id) &&
            Objects.equals(state, that.state) &&
            Objects.equals(apiPublicUrl, that.apiPublicUrl) &&
            Objects.equals(apiVersion, that.apiVersion) &&
            Objects.equals(site, that.site) &&
            Objects.equals(description, that.description) &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(apiThumbprint, that.apiThumbprint) &&
            Objects.equals(peerTunnelCert, that.peerTunnelCert);
   }

   @Override
   public int hashCode() {
      // Uses exactly the eleven fields that equals compares, so equal objects get equal hashes. A
      // field added to one method must also be added to the other.
      return Objects.hash(id, isLocal, state, apiPublicUrl, apiVersion, site, description,
            apiUrl, apiThumbprint, isProviderDeployment, peerTunnelCert);
   }
}
