// Stand-in for the appliance management library's account lockout settings, as the appliance tool reports them:
// failed logins allowed before a lock, lock time and whether root is locked too.
package com.vmware.va.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountLockoutConfig {
    public final Integer maxFailedAttempts;
    public final Integer unlockTimeSeconds;
    public final Boolean lockRoot;

    @JsonCreator
    public AccountLockoutConfig(@JsonProperty("maxFailedAttempts") Integer maxFailedAttempts,
                                @JsonProperty("unlockTimeSeconds") Integer unlockTimeSeconds,
                                @JsonProperty("lockRoot") Boolean lockRoot) {
        this.maxFailedAttempts = maxFailedAttempts;
        this.unlockTimeSeconds = unlockTimeSeconds;
        this.lockRoot = lockRoot;
    }
}
