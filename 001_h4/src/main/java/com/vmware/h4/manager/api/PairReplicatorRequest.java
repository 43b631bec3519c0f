package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.lwd.LwdSettings;

import java.util.UUID;

/**
 * Request payload for the manager-to-replicator pairing.
 */
public class PairReplicatorRequest {

    /**
     * The manager's unique identifier.
     */
    public final UUID instanceId;

    /**
     * The url of the manager endpoint.
     */
    public final String apiUrl;

    /**
     * The public url of the manager endpoint.
     */
    public final String publicApiUrl;

    /**
     * Details about the replicator's LWD configuration.
     */
    public final LwdSettings lwdSettings;

    /**
     * Jackson binds by the JsonProperty names, so renaming one changes the wire format.
     */
    @JsonCreator
    public PairReplicatorRequest(
            @JsonProperty("instanceId") UUID instanceId,
            @JsonProperty("apiUrl") String apiUrl,
            @JsonProperty("publicApiUrl") String publicApiUrl,
            @JsonProperty("lwdSettings") LwdSettings lwdSettings) {
        this.instanceId = instanceId;
        this.apiUrl = apiUrl;
        this.publicApiUrl = publicApiUrl;
        this.lwdSettings = lwdSettings;
    }

    /**
     * equals and hashCode come from Object, so two requests with the same values are not equal. No
     * field is masked in the output.
     */
    @Override
    public String toString() {
        return "PairReplicatorRequest{" +
               "instanceId=" + instanceId +
               ", apiUrl='" + apiUrl + '\'' +
               ", publicApiUrl='" + publicApiUrl + '\'' +
               ", lwdSettings=" + lwdSettings +
               '}';
    }
}
