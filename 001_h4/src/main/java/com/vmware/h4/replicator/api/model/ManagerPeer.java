/*
 * Immutable description of a paired peer Manager service, including stored vCenter credentials,
 * read by Jackson and documented for Swagger through the ApiModel annotations. toString never
 * reads the password and prints a fixed "<censored>" marker instead. sanitized produces a copy
 * whose localPassword field itself holds that marker, so serializing the copy carries the marker
 * rather than the password. equals and hashCode still compare the real password, so a sanitized
 * copy differs from its source unless the source password is already that marker string.
 */
package com.vmware.h4.replicator.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@ApiModel(description = "Represents information related to peer Manager srevice.")
public class ManagerPeer {
   /**
    * UUID of the pairing.
    */
   @ApiModelProperty("UUID of the pairing.")
   public final UUID id;

   /**
    * The pairing description.
    */
   @ApiModelProperty("The pairing description.")
   public final String description;

   /**
    * The certificate thumbprint of the Manager Service.
    */
   @ApiModelProperty("The certificate thumbprint of the Manager Service.")
   public final String certThumbprint;

   /**
    * The user who requested the pairing.
    */
   @ApiModelProperty("The user who requested the pairing.")
   public final String owner;

   /**
    * The URL address of the Manager Service.
    */
   @ApiModelProperty("The URL address of the Manager Service.")
   public final String apiUrl;

   /**
    * The vCenter username.
    */
   @ApiModelProperty("vCenter username.")
   public final String localUser;

   /**
    * The vCenter password.
    */
   @ApiModelProperty("vCenter password.")
   public final String localPassword;

   /**
    * The API version used for communication to this Manager Service.
    */
   @Since("3.5")
   @ApiModelProperty("The API version used for communication to this Manager Service.")
   public final String apiVersion;

   /**
    * Indicates whether the site is local.
    */
   @Since("4.5")
   @ApiModelProperty(value = "Indicates whether the site is local.", example = "true")
   public final Boolean isLocal;

   /**
    * Each parameter is assigned to the field of the same name, so the order of assignments below
    * (apiUrl before owner) does not matter. Under Jackson's defaults apiVersion and isLocal are
    * null when the JSON omits them.
    */
   @JsonCreator
   public ManagerPeer(@JsonProperty("id") UUID id,
                      @JsonProperty("description") String description,
                      @JsonProperty("certThumbprint") String certThumbprint,
                      @JsonProperty("owner") String owner,
                      @JsonProperty("apiUrl") String apiUrl,
                      @JsonProperty("localUser") String localUser,
                      @JsonProperty("localPassword") String localPassword,
                      @JsonProperty("apiVersion") String apiVersion,
                      @JsonProperty("isLocal") Boolean isLocal) {
      this.id = id;
      this.description = description;
      this.certThumbprint = certThumbprint;
      this.apiUrl = apiUrl;
      this.owner = owner;
      this.localUser = localUser;
      this.localPassword = localPassword;
      this.apiVersion = apiVersion;
      this.isLocal = isLocal;
   }

   /**
    * Builds a new instance through the constructor and passes every field through except
    * localPassword, which becomes the literal "<censored>". The original object keeps its
    * password.
    */
   public ManagerPeer sanitized() {
      return new ManagerPeer(id, description, certThumbprint, owner, apiUrl, localUser, "<censored>", apiVersion, isLocal);
   }

   @Override
   public String toString() {
      // The fixed marker is printed whatever localPassword holds, including null. isLocal is
      // quoted like the strings, so it prints as isLocal='true' or isLocal='null'.
      return "ManagerPeer{" +
            "id=" + id +
            ", description='" + description + '\'' +
            ", certThumbprint='" + certThumbprint + '\'' +
            ", owner='" + owner + '\'' +
            ", apiUrl='" + apiUrl + '\'' +
            ", localUser='" + localUser + '\'' +
            ", localPassword='<censored>'" +
            ", apiVersion='" + apiVersion + '\'' +
            ", isLocal='" + isLocal + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass comparison means a subclass instance never equals a ManagerPeer, even when
      // every field matches.
      if (o == null || getClass() != o.getClass()) return false;
      ManagerPeer that = (ManagerPeer) o;
      return Objects.equals(id, that.id) &&
            Objects.equals(description, that.description) &&
            Objects.equals(certThumbprint, that.certThumbprint) &&
            Objects.equals(owner, that.owner) &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(localUser, that.localUser) &&
            Objects.equals(localPassword, that.localPassword) &&
            Objects.equals(apiVersion, that.apiVersion) &&
            Objects.equals(isLocal, that.isLocal);
   }

   @Override
   public int hashCode() {
      // Includes localPassword, matching equals, so two peers that differ only in password
      // generally hash differently.
      return Objects.hash(id, description, certThumbprint, owner, apiUrl, localUser, localPassword, apiVersion,
            isLocal);
   }
}
