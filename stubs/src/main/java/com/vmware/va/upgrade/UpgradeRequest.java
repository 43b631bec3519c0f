// Stand-in for the appliance management library's request to update to a branch.
package com.vmware.va.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UpgradeRequest {
    public final String toBranch;

    @JsonCreator
    public UpgradeRequest(@JsonProperty("toBranch") String toBranch) {
        this.toBranch = toBranch;
    }
}
