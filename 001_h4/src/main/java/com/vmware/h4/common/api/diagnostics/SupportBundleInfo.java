/*
 * Immutable JSON record of one support bundle. Jackson fills it through the long-timestamp
 * constructor, while server code can pass a Date to the second constructor, which converts it and
 * delegates. Both paths store the same primitive millisecond value, which equals and hashCode use.
 */
package com.vmware.h4.common.api.diagnostics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Record of one generated support bundle: its id, when it was generated (milliseconds since the
 * epoch), the SHA checksum of its archive and who asked for it.
 */
@ApiModel(description = "Represents information for a generated support bundle.")
public class SupportBundleInfo {

    /**
     * Jackson reads the UUID from its hyphenated string form.
     */
    @ApiModelProperty(value = "The ID of the support bundle.", example = "03275f31-92eb-49dc-b4cc-41d7ddc8f00f")
    public final UUID id;

    /**
     * Primitive long, so it is never null, and equals compares it with ==.
     */
    @ApiModelProperty(value = "The time the support bundle was generated, in milliseconds since the epoch.",
                      example = "1469701818743")
    public final long generatedOn;

    @ApiModelProperty(value = "The SHA checksum of the support bundle archive.")
    public final String sha;

    @ApiModelProperty(value = "The user who generated the support bundle.", example = "admin")
    public final String owner;

    @JsonCreator
    public SupportBundleInfo(@JsonProperty("id") final UUID id,
                             @JsonProperty("generatedOn") final long generatedOn,
                             @JsonProperty("sha") final String sha,
                             @JsonProperty("owner") final String owner) {
        this.id = id;
        this.generatedOn = generatedOn;
        this.sha = sha;
        this.owner = owner;
    }

    /**
     * Converts with Date.getTime: a Date at 1469701818743 ms stores 1469701818743. A null Date
     * throws NullPointerException before the other constructor runs.
     */
    public SupportBundleInfo(final UUID id, final Date generatedOn, final String sha, final String owner) {
        this(id, generatedOn.getTime(), sha, owner);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SupportBundleInfo that = (SupportBundleInfo) o;
        // The primitive comparison runs first and short-circuits when the times differ.
        return generatedOn == that.generatedOn && Objects.equals(id, that.id) && Objects.equals(sha, that.sha)
                && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal records hash alike.
        return Objects.hash(id, generatedOn, sha, owner);
    }

    @Override
    public String toString() {
        return "SupportBundleInfo{id=" + id + ", generatedOn=" + generatedOn + ", sha='" + sha + "', owner='" + owner
                + "'}";
    }
}
