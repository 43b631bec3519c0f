// Stand-in for the security add-on's login body with the appliance's local OS user and password.
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LocalOsCredentialsRequest extends LoginRequest {
    public final String username;
    public final String password;

    @JsonCreator
    public LocalOsCredentialsRequest(@JsonProperty("username") String username,
                                     @JsonProperty("password") String password) {
        this.username = username;
        this.password = password;
    }
}
