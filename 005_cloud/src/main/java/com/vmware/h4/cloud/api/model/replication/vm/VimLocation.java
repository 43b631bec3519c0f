/*
 * Immutable value holding the vCenter Server and datastore coordinates of a destination
 * replication, as seven nullable strings. Jackson fills every field through the annotated
 * constructor. The same public field names serve as JSON property names when serializing. Swagger
 * descriptions and examples are given as ${...} keys rather than literal text. @Since tags mark
 * which fields arrived in later API versions. equals, hashCode and toString each cover all seven
 * fields.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Provides vCenter Server coordinates for an ongoing destination replication to admin users.")
public class VimLocation {

   /**
    * Each value is kept exactly as received. Nothing here checks that the server, instance UUID
    * and datastore fields belong together.
    */
   @ApiModelProperty(value = "${vimLocation.vimServer.description}", example = "${vimLocation.vimServer.example}")
   public final String vimServer;
   @ApiModelProperty(value = "${vimLocation.vimServerInstanceUuid.description}",
                   example = "${vimLocation.vimServerInstanceUuid.example}")
   public final String vimServerInstanceUuid;
   @ApiModelProperty(value = "${vimLocation.datastore.description}", example = "${vimLocation.datastore.example}")
   public final String datastore;
   @ApiModelProperty(value = "${vimLocation.datastoreMoref.description}", example = "${vimLocation.datastoreMoref.example}")
   public final String datastoreMoref;
   @Since("3.5")
   @ApiModelProperty(value = "${vimLocation.datastoreName.description}", example = "${vimLocation.datastoreName.example}")
   public final String datastoreName;
   /**
    * The JSON property is dsClusterMoref, taken from the field and constructor names, even though
    * the Swagger keys say datastoreCluster. Renaming the field would change the wire name.
    */
   @Since("4.4")
   @ApiModelProperty(value = "${vimLocation.datastoreCluster.description}",
                   example = "${vimLocation.datastoreCluster.example}")
   public final String dsClusterMoref;
   @Since("4.4")
   @ApiModelProperty(value = "${vimLocation.datastoreClusterName.description}",
                   example = "${vimLocation.datastoreClusterName.example}")
   public final String dsClusterName;

   /**
    * All seven parameters are Strings bound by name. A property missing from the JSON becomes
    * null, and no argument is validated or trimmed.
    */
   @JsonCreator
   public VimLocation(@JsonProperty("vimServer") String vimServer,
                   @JsonProperty("vimServerInstanceUuid") String vimServerInstanceUuid,
                   @JsonProperty("datastore") String datastore,
                   @JsonProperty("datastoreMoref") String datastoreMoref,
                   @JsonProperty("datastoreName") String datastoreName,
                   @JsonProperty("dsClusterMoref") String dsClusterMoref,
                   @JsonProperty("dsClusterName") String dsClusterName) {

      this.vimServer = vimServer;
      this.vimServerInstanceUuid = vimServerInstanceUuid;
      this.datastore = datastore;
      this.datastoreMoref = datastoreMoref;
      this.datastoreName = datastoreName;
      this.dsClusterMoref = dsClusterMoref;
      this.dsClusterName = dsClusterName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VimLocation that = (VimLocation) o;
      // Compares field by field with Objects.equals, so null matches null. A single differing
      // field, such as datastoreName, makes two locations unequal.
      return Objects.equals(vimServer, that.vimServer)
                      && Objects.equals(vimServerInstanceUuid, that.vimServerInstanceUuid)
                      && Objects.equals(datastore, that.datastore)
                      && Objects.equals(datastoreMoref, that.datastoreMoref)
                      && Objects.equals(datastoreName, that.datastoreName)
                      && Objects.equals(dsClusterMoref, that.dsClusterMoref)
                      && Objects.equals(dsClusterName, that.dsClusterName);
   }

   @Override
   public int hashCode() {
      // Hashes the same seven fields compared in equals, so equal locations hash alike.
      return Objects.hash(vimServer, vimServerInstanceUuid, datastore, datastoreMoref, datastoreName,
                      dsClusterMoref, dsClusterName);
   }

   @Override
   public String toString() {
      // Wraps every value in single quotes, so a null field shows as 'null' rather than being left
      // out.
      return "VimLocation{" +
                      "vimServer='" + vimServer + '\'' +
                      ", vimServerInstanceUuid='" + vimServerInstanceUuid + '\'' +
                      ", datastore='" + datastore + '\'' +
                      ", datastoreMoref='" + datastoreMoref + '\'' +
                      ", datastoreName='" + datastoreName + '\'' +
                      ", dsClusterMoref='" + dsClusterMoref + '\'' +
                      ", dsClusterName='" + dsClusterName + '\'' +
                      '}';
   }
}
