/*
 * Carries what one Replicator needs for pairing: its REST API URL, certificate thumbprint, root
 * password and optional SSO credentials, all bound from JSON through the Jackson creator
 * constructor. sanitize returns a copy with both passwords replaced by the literal "(censored)",
 * and toString masks them the same way, so printing either form never shows the real secrets.
 * equals and hashCode compare all five fields, passwords included. A sanitized copy therefore does
 * not equal its source unless both passwords there already were "(censored)".
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * Details for the Replicator instance, needed to perform the pairing from Replicator side.
 */
@Api("${remote.replicator.details.example}")
@ApiModel(description = "Details for the Replicator instance, needed to perform the pairing from Replicator side.")
public class RemoteReplicatorDetails {

    /**
     * Bean Validation enforces this constraint only where the object is validated; the constructor
     * itself stores a null without complaint.
     */
    @ApiModelProperty(value = "The URL of the Replicator Appliance REST API. Guaranteed to be populated for " +
            "'fully' registered replicators. WARNING: This will change once L4 tunneling is in place!",
            example = "https://replicator1:8043")
    @NotNull
    public final String apiUrl;

    @ApiModelProperty(value = "The SSL certificate of the Replicator Appliance, used for verifying both outgoing " +
            "and incoming connections. Guaranteed to be populated for 'fully' registered replicators.",
            example = "SHA-256:0D:80:21:91:C7:DC:94:BC:9D:E8:A7:04:0F:6B:F1:09:5C:AA:97:C8:4A:72:E5:CF:5E:8F:84:A7" +
            ":B9:CC:8C:85")
    @NotNull
    public final String apiThumbprint;

    @ApiModelProperty(value = "Root password for Replicator appliance.",
            example = "rootappliancepasswordformyreplicator")
    @NotNull
    public final String rootPassword;

    @ApiModelProperty(value = "The single-sign-on user name for the vCenter Server Lookup Service.",
            example = "Administrator@VSPHERE.LOCAL")
    public final String ssoUser;

    @ApiModelProperty(value = "The password of the single-sign-on user for the vCenter Server Lookup Service.",
            example = "passwordforssouser")
    public final String ssoPassword;

    /**
     * Jackson maps each named JSON property to the matching parameter, and the values are assigned
     * exactly as given, with no checks or defaults.
     */
    @JsonCreator
    public RemoteReplicatorDetails(
            @JsonProperty("apiUrl") String apiUrl,
            @JsonProperty("apiThumbprint") String apiThumbprint,
            @JsonProperty("rootPassword") String rootPassword,
            @JsonProperty("ssoUser") String ssoUser,
            @JsonProperty("ssoPassword") String ssoPassword) {
        this.apiUrl = apiUrl;
        this.apiThumbprint = apiThumbprint;
        this.rootPassword = rootPassword;
        this.ssoUser = ssoUser;
        this.ssoPassword = ssoPassword;
    }

    /**
     * Builds a new instance because all fields are final. URL, thumbprint and SSO user pass
     * through unchanged, and a null password still comes out as "(censored)".
     */
    public RemoteReplicatorDetails sanitize() {
        return new RemoteReplicatorDetails(
                apiUrl,
                apiThumbprint,
            "(censored)",
                ssoUser,
            "(censored)");
    }

    /**
     * Uses the usual 31-multiplier fold over the five fields in alphabetical order, with a null
     * field counting as 0; with every field null the result is 31^5 = 28629151.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((apiThumbprint == null) ? 0 : apiThumbprint.hashCode());
        result = prime * result + ((apiUrl == null) ? 0 : apiUrl.hashCode());
        result = prime * result + ((rootPassword == null) ? 0 : rootPassword.hashCode());
        result = prime * result + ((ssoPassword == null) ? 0 : ssoPassword.hashCode());
        result = prime * result + ((ssoUser == null) ? 0 : ssoUser.hashCode());
        return result;
    }

    /**
     * Compares field by field in the same order as hashCode, and two nulls count as equal; because
     * it uses getClass rather than instanceof, a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RemoteReplicatorDetails other = (RemoteReplicatorDetails) obj;
        if (apiThumbprint == null) {
            if (other.apiThumbprint != null)
                return false;
        } else if (!apiThumbprint.equals(other.apiThumbprint))
            return false;
        if (apiUrl == null) {
            if (other.apiUrl != null)
                return false;
        } else if (!apiUrl.equals(other.apiUrl))
            return false;
        if (rootPassword == null) {
            if (other.rootPassword != null)
                return false;
        } else if (!rootPassword.equals(other.rootPassword))
            return false;
        if (ssoPassword == null) {
            if (other.ssoPassword != null)
                return false;
        } else if (!ssoPassword.equals(other.ssoPassword))
            return false;
        if (ssoUser == null) {
            if (other.ssoUser != null)
                return false;
        } else if (!ssoUser.equals(other.ssoUser))
            return false;
        return true;
    }

    /**
     * Writes both passwords as the fixed text "(censored)" whatever their real value or nullness,
     * while URL, thumbprint and SSO user appear as stored, with null printed as "null".
     */
    @Override
    public String toString() {
        return "RemoteReplicatorDetails [apiUrl=" + apiUrl + ", apiThumbprint=" + apiThumbprint +
                ", rootPassword=(censored), ssoUser=" + ssoUser +
                ", ssoPassword=(censored)]";
    }
}
