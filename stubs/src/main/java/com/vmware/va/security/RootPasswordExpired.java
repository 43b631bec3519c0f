// Stand-in for the appliance management library's answer on the root password: expired or not, and the seconds
// left until it expires.
package com.vmware.va.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RootPasswordExpired {
    public final boolean expired;
    public final long secondsUntilExpiration;

    @JsonCreator
    public RootPasswordExpired(@JsonProperty("expired") boolean expired,
                               @JsonProperty("secondsUntilExpiration") long secondsUntilExpiration) {
        this.expired = expired;
        this.secondsUntilExpiration = secondsUntilExpiration;
    }
}
