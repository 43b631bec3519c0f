/*
 * Names one site, bound from the JSON property site, and serves as the source or destination of a
 * legacy replication record.
 */
package com.vmware.h4.manager.api.billing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyUmSiteInfo {
    public final String site;

    @JsonCreator
    public LegacyUmSiteInfo(@JsonProperty("site") String site) {
        this.site = site;
    }
}
