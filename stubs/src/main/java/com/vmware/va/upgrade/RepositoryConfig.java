// Stand-in for the appliance management library's update repository setting: its kind and URL.
package com.vmware.va.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryConfig {
    public final RepositoryType type;
    public final String url;

    @JsonCreator
    public RepositoryConfig(@JsonProperty("type") RepositoryType type, @JsonProperty("url") String url) {
        this.type = type;
        this.url = url;
    }
}
