// Stand-in for the appliance management library's installed version: the release branch and version.
package com.vmware.va.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentVersion {
    public final String branch;
    public final String version;

    @JsonCreator
    public CurrentVersion(@JsonProperty("branch") String branch, @JsonProperty("version") String version) {
        this.branch = branch;
        this.version = version;
    }
}
