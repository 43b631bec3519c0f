// Stand-in for the network edge API's node properties: the version the edge appliance runs.
package com.vmware.nsx.autonomous.edge.api.model.node;

public class NodeProperties {
    public final String nodeVersion;

    public NodeProperties(String nodeVersion) {
        this.nodeVersion = nodeVersion;
    }
}
