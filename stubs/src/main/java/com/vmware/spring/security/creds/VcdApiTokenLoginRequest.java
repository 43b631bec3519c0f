// Stand-in for the security add-on's login body with a cloud director API token and its organization.
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VcdApiTokenLoginRequest extends LoginRequest {
    public final String apiToken;
    public final String org;

    @JsonCreator
    public VcdApiTokenLoginRequest(@JsonProperty("apiToken") String apiToken, @JsonProperty("org") String org) {
        this.apiToken = apiToken;
        this.org = org;
    }
}
