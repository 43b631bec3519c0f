// Stand-in for the security add-on's login body with a cloud director access token (JWT) and its org context.
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VcdJwtLoginRequest extends LoginRequest {
    public final String accessToken;
    public final String context;

    @JsonCreator
    public VcdJwtLoginRequest(@JsonProperty("accessToken") String accessToken, @JsonProperty("context") String context) {
        this.accessToken = accessToken;
        this.context = context;
    }
}
