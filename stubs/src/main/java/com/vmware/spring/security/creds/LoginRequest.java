// Stand-in for the security add-on's login request bodies: the JSON posted to /sessions, whose "type" picks the kind.
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.spring.security.saml.CredentialsRequest;
import com.vmware.spring.security.saml.SamlRequest;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = LocalOsCredentialsRequest.class, name = "localOsCredentials"),
        @JsonSubTypes.Type(value = CredentialsRequest.class, name = "ssoCredentials"),
        @JsonSubTypes.Type(value = SamlRequest.class, name = "samlToken"),
        @JsonSubTypes.Type(value = VcdCredentialsRequest.class, name = "vcdCredentials"),
        @JsonSubTypes.Type(value = VcdApiTokenLoginRequest.class, name = "vcdApiToken"),
        @JsonSubTypes.Type(value = ReplicationMonitoringRequest.class, name = "replicationMonitoring"),
        @JsonSubTypes.Type(value = VcdJwtLoginRequest.class, name = "vcdJwt"),
        @JsonSubTypes.Type(value = VcCloneTicketLoginRequest.class, name = "vcCloneTicket")
})
public abstract class LoginRequest {
}
