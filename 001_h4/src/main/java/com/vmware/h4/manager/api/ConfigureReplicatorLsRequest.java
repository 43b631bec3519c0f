/*
 * Request body for pointing a Replicator instance at a Lookup Service. It carries the Replicator's
 * API URL, certificate thumbprint and root password, plus the Lookup Service URL and thumbprint.
 * Jackson builds it through the annotated constructor. Bean validation can reject it when apiUrl,
 * apiThumbprint or rootPassword is null, while the two Lookup Service fields may be left null.
 * equals and hashCode use all five fields.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4")
@ApiModel(description = "Represents a payload containing the required information necessary to configure the LookupService URL on a Replication instance.")
public class ConfigureReplicatorLsRequest {
    @ApiModelProperty(value = "The URL of the Replicator Appliance REST API.", example = "https://replicator1:8043")
    @NotNull
    public final String apiUrl;

    @ApiModelProperty(value = "The SSL certificate of the Replicator Appliance, used for verifying both outgoing and incoming connections.", example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7:B9:CC:8C:85")
    @NotNull
    public final String apiThumbprint;

    /**
     * The password is kept as a plain String in a public final field. toString masks it, but
     * equals and hashCode still read it.
     */
    @ApiModelProperty(value = "The root user password of the Replicator Appliance.", example = "replicatorappliancerootuserpassword")
    @NotNull
    public final String rootPassword;

    @ApiModelProperty(value = "The URL of the vCenter Server Lookup Service that the Replicator Appliance must use.", example = "https://vc1/lookupservice/sdk")
    public final String lsUrl;

    @ApiModelProperty(value = "The fingerprint of the vCenter Server Lookup Service SSL certificate.", example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7:B9:CC:8C:85")
    public final String lsThumbprint;

    /**
     * Jackson binds arguments by property name. Java callers must pass them in the order apiUrl,
     * apiThumbprint, rootPassword, lsUrl, lsThumbprint, and all five are Strings, so the compiler
     * cannot catch a swap.
     */
    @JsonCreator
    public ConfigureReplicatorLsRequest(
            @JsonProperty("apiUrl") String apiUrl,
            @JsonProperty("apiThumbprint") String apiThumbprint,
            @JsonProperty("rootPassword") String rootPassword,
            @JsonProperty("lsUrl") String lsUrl,
            @JsonProperty("lsThumbprint") String lsThumbprint) {
        this.apiUrl = apiUrl;
        this.apiThumbprint = apiThumbprint;
        this.rootPassword = rootPassword;
        this.lsUrl = lsUrl;
        this.lsThumbprint = lsThumbprint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigureReplicatorLsRequest that = (ConfigureReplicatorLsRequest) o;
        // Includes rootPassword, so two requests that differ only in password are unequal.
        return Objects.equals(apiUrl, that.apiUrl) &&
                Objects.equals(apiThumbprint, that.apiThumbprint) &&
                Objects.equals(rootPassword, that.rootPassword) &&
                Objects.equals(lsUrl, that.lsUrl) &&
                Objects.equals(lsThumbprint, that.lsThumbprint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiUrl, apiThumbprint, rootPassword, lsUrl, lsThumbprint);
    }

    @Override
    public String toString() {
        // Replaces rootPassword with a fixed marker so that printing or logging this object never
        // shows the password, while both thumbprints are printed in full.
        return "ConfigureReplicatorLsRequest{" +
               "apiUrl='" + apiUrl + '\'' +
               ", apiThumbprint='" + apiThumbprint + '\'' +
               ", rootPassword='(censored)'" +
               ", lsUrl='" + lsUrl + '\'' +
               ", lsThumbprint='" + lsThumbprint + '\'' +
               '}';
    }
}
