// Stand-in for the network edge client library's AutonomousEdgeFactory: hands out clients of the in-memory
// edge at the settings' base URI, signed in with the settings' authenticator.
package com.vmware.nsx.autonomous.edge.client;

import com.vmware.resource.ResourceFactory;

public class AutonomousEdgeFactory implements ResourceFactory<AutonomousEdgeClient, AutonomousEdgeSettings> {

    @Override
    public AutonomousEdgeClient acquire(AutonomousEdgeSettings settings) {
        AutonomousEdgeClient client = new AutonomousEdgeClient(settings.baseURI);
        if (settings.authenticator != null) {
            settings.authenticator.login(client);
        }
        return client;
    }
}
