// Stand-in for the security add-on's login body with vCenter clone tickets, one per vCenter UUID.
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class VcCloneTicketLoginRequest extends LoginRequest {
    public final Map<String, String> tickets;

    @JsonCreator
    public VcCloneTicketLoginRequest(@JsonProperty("tickets") Map<String, String> tickets) {
        this.tickets = tickets;
    }
}
