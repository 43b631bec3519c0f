// Stand-in for the network edge client library's AutonomousEdgeClient: answers from the in-memory edge at the
// client's base URI (see AutonomousEdge): L2 VPN sessions and their state, logical ports, static routes and
// the node version. A missing object gives a 404 UnexpectedJsonResponseStatusError, as the edge's API does.
package com.vmware.nsx.autonomous.edge.client;

import com.vmware.nsx.autonomous.edge.api.model.node.NodeProperties;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalPort;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalPortListResult;
import com.vmware.nsx.autonomous.edge.api.model.routing.StaticRoute;
import com.vmware.nsx.autonomous.edge.api.model.routing.StaticRouteListResult;
import com.vmware.nsx.autonomous.edge.api.model.vpn.L2VPNSession;
import com.vmware.nsx.autonomous.edge.api.model.vpn.L2VPNSessionListResult;
import com.vmware.nsx.autonomous.edge.api.model.vpn.L2VPNSessionStatistics;
import com.vmware.rest.client.AbstractRestClient;

import java.net.URI;

public class AutonomousEdgeClient extends AbstractRestClient {

    /** System property with the version the edge reports for its node. */
    public static final String NODE_VERSION_PROPERTY = "edge.node.version";

    final AutonomousEdge edge;

    public AutonomousEdgeClient(URI baseURI) {
        super(baseURI, null, null);
        this.edge = AutonomousEdge.at(baseURI.toString());
    }

    public NodeProperties node() {
        return new NodeProperties(System.getProperty(NODE_VERSION_PROPERTY));
    }

    public L2VPNSessionListResult l2VpnSessions() {
        return new L2VPNSessionListResult(edge.list(edge.sessions));
    }

    public L2VPNSession l2VpnSession(String sessionId) {
        return edge.get(edge.sessions, sessionId);
    }

    /** An enabled session is reported up, a disabled one down. */
    public L2VPNSessionStatistics l2VpnSessionStatistics(String sessionId) {
        L2VPNSession session = edge.get(edge.sessions, sessionId);
        return new L2VPNSessionStatistics(sessionId, Boolean.TRUE.equals(session.enabled)
                ? L2VPNSessionStatistics.SessionStatus.UP : L2VPNSessionStatistics.SessionStatus.DOWN);
    }

    public L2VPNSession createL2VpnSession(L2VPNSession session) {
        return edge.addSession(session);
    }

    public L2VPNSession updateL2VpnSession(L2VPNSession session) {
        return edge.updateSession(session);
    }

    public void deleteL2VpnSession(String sessionId) {
        edge.remove(edge.sessions, sessionId);
    }

    public LogicalPortListResult logicalPorts() {
        return new LogicalPortListResult(edge.list(edge.ports));
    }

    public LogicalPort createLogicalPort(LogicalPort port) {
        return edge.addPort(port);
    }

    public LogicalPort updateLogicalPort(LogicalPort port) {
        return edge.replace(edge.ports, port.id, port);
    }

    public void deleteLogicalPort(String portId) {
        edge.remove(edge.ports, portId);
    }

    public StaticRouteListResult staticRoutes() {
        return new StaticRouteListResult(edge.list(edge.routes));
    }

    public StaticRoute addStaticRoute(StaticRoute route) {
        return edge.addRoute(route);
    }

    public StaticRoute updateStaticRoute(StaticRoute route) {
        return edge.replace(edge.routes, route.id, route);
    }

    public void deleteStaticRoute(String routeId) {
        edge.remove(edge.routes, routeId);
    }
}
