// Stand-in for the appliance management library's list of available updates: at most one within the installed
// branch (minor) and one to a newer branch (major), each with its branch, version and repository URL.
package com.vmware.va.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableUpgrades {
    public final Upgrade minor;
    public final Upgrade major;

    @JsonCreator
    public AvailableUpgrades(@JsonProperty("minor") Upgrade minor, @JsonProperty("major") Upgrade major) {
        this.minor = minor;
        this.major = major;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Upgrade {
        public final String branch;
        public final String version;
        public final String repoUrl;

        @JsonCreator
        public Upgrade(@JsonProperty("branch") String branch, @JsonProperty("version") String version,
                       @JsonProperty("repoUrl") String repoUrl) {
            this.branch = branch;
            this.version = version;
            this.repoUrl = repoUrl;
        }
    }
}
