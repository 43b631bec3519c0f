/*
 * Holds five strings as an immutable value. Jackson builds it from JSON through the annotated
 * constructor, matching each parameter to the property named in its @JsonProperty, and callers
 * read the public final fields directly. Equality, hashing and the string form all cover the same
 * five fields, so two summaries built from identical JSON compare equal.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class VcenterSummary {
    public final String vcId;
    public final String mgmtFqdn;
    public final String mgmtIp;
    public final String siteName;
    @Since("4.4")
    public final String apiVersion;

    /**
     * A property absent from the JSON arrives here as null, and nothing is checked, so any field
     * may be null.
     */
    @JsonCreator
    public VcenterSummary(@JsonProperty("vcId") String vcId,
                          @JsonProperty("mgmtFqdn") String mgmtFqdn,
                          @JsonProperty("mgmtIp") String mgmtIp,
                          @JsonProperty("siteName") String siteName,
                          @JsonProperty("apiVersion") String apiVersion) {
        this.vcId = vcId;
        this.mgmtFqdn = mgmtFqdn;
        this.mgmtIp = mgmtIp;
        this.siteName = siteName;
        this.apiVersion = apiVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() instead of using instanceof means an instance of a subclass is
        // never equal to a plain VcenterSummary.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VcenterSummary that = (VcenterSummary) o;
        // Objects.equals treats two nulls as equal, so a summary without an apiVersion matches
        // another that also lacks one.
        return Objects.equals(vcId, that.vcId)
               && Objects.equals(mgmtFqdn, that.mgmtFqdn)
               && Objects.equals(mgmtIp, that.mgmtIp)
               && Objects.equals(siteName, that.siteName)
               && Objects.equals(apiVersion, that.apiVersion);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal summaries share a hash.
        return Objects.hash(vcId, mgmtFqdn, mgmtIp, siteName, apiVersion);
    }

    @Override
    public String toString() {
        return "VcenterSummary{" +
               "vcId='" + vcId + '\'' +
               ", mgmtFqdn='" + mgmtFqdn + '\'' +
               ", mgmtIp='" + mgmtIp + '\'' +
               ", siteName='" + siteName + '\'' +
               ", apiVersion='" + apiVersion + '\'' +
               '}';
    }
}
