// Stand-in for the network edge API's LogicalPort: a port of the edge's logical router (id, names).
package com.vmware.nsx.autonomous.edge.api.model.ports;

public class LogicalPort {
    public final String id;
    public final String displayName;
    public final String description;

    public LogicalPort(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }
}
