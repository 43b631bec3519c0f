// Stand-in for the security add-on's login body with an SSO SAML token, signed by the holder's private key.
package com.vmware.spring.security.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.spring.security.creds.LoginRequest;

public class SamlRequest extends LoginRequest {
    public final String samlToken;
    public final String principal;
    /** Base64 SHA256withRSA signature of the token. */
    public final String signature;

    @JsonCreator
    public SamlRequest(@JsonProperty("samlToken") String samlToken, @JsonProperty("principal") String principal,
                       @JsonProperty("signature") String signature) {
        this.samlToken = samlToken;
        this.principal = principal;
        this.signature = signature;
    }
}
