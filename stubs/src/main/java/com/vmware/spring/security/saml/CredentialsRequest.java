// Stand-in for the security add-on's login body with SSO user and password, on behalf of a principal.
package com.vmware.spring.security.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.spring.security.creds.LoginRequest;

public class CredentialsRequest extends LoginRequest {
    public final String principal;
    public final String username;
    public final String password;

    @JsonCreator
    public CredentialsRequest(@JsonProperty("principal") String principal,
                              @JsonProperty("username") String username,
                              @JsonProperty("password") String password) {
        this.principal = principal;
        this.username = username;
        this.password = password;
    }
}
