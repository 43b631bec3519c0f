// Stand-in for the network edge client's AutonomousEdgeAuthenticationException: the edge at url refused the credentials.
package com.vmware.nsx.autonomous.edge.exception;

public class AutonomousEdgeAuthenticationException extends RuntimeException {
    public final String url;

    public AutonomousEdgeAuthenticationException(String url) {
        super("Authentication to the autonomous edge " + url + " failed");
        this.url = url;
    }
}
