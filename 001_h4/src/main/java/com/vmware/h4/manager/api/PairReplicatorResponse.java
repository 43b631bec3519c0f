/*
 * Holds the manager ID, owner, site and description of a pair response, and Jackson fills them
 * through the annotated constructor. It overrides none of equals, hashCode or toString, so it
 * keeps Object's identity equality and default string form.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Payload for a pair response.
 */
public class PairReplicatorResponse {

    public final UUID managerId;
    public final String owner;
    public final String site;
    public final String description;

    @JsonCreator
    public PairReplicatorResponse(
            @JsonProperty("managerId") UUID managerId,
            @JsonProperty("owner") String owner,
            @JsonProperty("site") String site,
            @JsonProperty("description") String description) {
        this.managerId = managerId;
        this.owner = owner;
        this.site = site;
        this.description = description;
    }
}
