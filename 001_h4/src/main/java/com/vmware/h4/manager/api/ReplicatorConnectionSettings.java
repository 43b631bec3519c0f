/*
 * Holds the URL, certificate thumbprint and root password for reaching a Replicator service, and
 * Jackson deserializes it through the annotated constructor. sanitize and toString both hide the
 * root password behind "(censored)". equals and hashCode still include the password, so a
 * sanitized copy differs from the original unless that password already was the same text.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Api("${replicator.connection.settings.example}")
@Since("4")
@ApiModel(description = "Connection settings for a Replicator instance.")
public class ReplicatorConnectionSettings {

    @ApiModelProperty(value = "The URL of the REST API of the Replicator Service." +
            "Guaranteed to be populated for 'fully' registered replicators.",
            example = "https://replicator1:8043")
    @NotNull
    public final String apiUrl;

    @ApiModelProperty(value = "The certificate of the Replicator Service, used for trusting both outgoing and incoming connections." +
            "Guaranteed to be populated for 'fully' registered replicators.",
            example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7"
                    + ":B9:CC:8C:85")
    @NotNull
    public final String apiThumbprint;

    @ApiModelProperty(value = "The root user password of the Replicator Appliance.",
            example = "rootpasswordformyreplicator")
    @NotNull
    public final String rootPassword;

    @JsonCreator
    public ReplicatorConnectionSettings(
            @JsonProperty("apiUrl") String apiUrl,
            @JsonProperty("apiThumbprint") String apiThumbprint,
            @JsonProperty("rootPassword") String rootPassword) {
        this.apiUrl = apiUrl;
        this.apiThumbprint = apiThumbprint;
        this.rootPassword = rootPassword;
    }

    /**
     * Returns a new object because the fields are final; only the root password is replaced.
     */
    public ReplicatorConnectionSettings sanitize() {
        return new ReplicatorConnectionSettings(
                apiUrl,
                apiThumbprint,
                "(censored)");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicatorConnectionSettings that = (ReplicatorConnectionSettings) o;
        return Objects.equals(apiUrl, that.apiUrl) &&
                Objects.equals(apiThumbprint, that.apiThumbprint) &&
                Objects.equals(rootPassword, that.rootPassword);
    }

    /**
     * Objects.hash runs over the same three fields that equals compares, which keeps the
     * equals/hashCode contract; with all three null it yields 31^3 = 29791.
     */
    @Override
    public int hashCode() {
        return Objects.hash(apiUrl, apiThumbprint, rootPassword);
    }

    @Override
    public String toString() {
        // The password always prints as "(censored)", and a null URL or thumbprint appears as
        // 'null' inside the quotes.
        return "ReplicatorInfo{" +
                "apiUrl='" + apiUrl + '\'' +
                ", apiThumbprint='" + apiThumbprint + '\'' +
                ", rootPassword='" + "(censored)" + '\'' +
                '}';
    }
}
