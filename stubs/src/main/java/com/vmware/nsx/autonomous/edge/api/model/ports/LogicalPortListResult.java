// Stand-in for the network edge API's LogicalPortListResult: the edge's logical ports.
package com.vmware.nsx.autonomous.edge.api.model.ports;

import java.util.List;

public class LogicalPortListResult {
    public final List<LogicalPort> results;

    public LogicalPortListResult(List<LogicalPort> results) {
        this.results = results;
    }
}
