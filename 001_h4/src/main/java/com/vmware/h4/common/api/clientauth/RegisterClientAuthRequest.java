/*
 * Request body naming a client and its certificate; its JSON keys are "clientId" and "clientCert",
 * not the names ApiClientAuth reads.
 */
package com.vmware.h4.common.api.clientauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RegisterClientAuthRequest {
    public final String clientId;
    public final String clientCert;

    @JsonCreator
    public RegisterClientAuthRequest(@JsonProperty("clientId") String clientId, @JsonProperty("clientCert") String clientCert) {
        this.clientId = clientId;
        this.clientCert = clientCert;
    }
}
