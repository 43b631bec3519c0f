// Stand-in for the network edge client's CredentialsAuth: user name and password the client signs in with.
package com.vmware.nsx.autonomous.edge.client;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;

import java.util.Objects;

public class CredentialsAuth extends Authenticator {
    public final String username;
    public final String password;

    public CredentialsAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** Checks the credentials against the edge the client talks to. */
    @Override
    public AbstractRestClient login(AbstractRestClient connection) {
        if (connection instanceof AutonomousEdgeClient) {
            ((AutonomousEdgeClient) connection).edge.login(connection.baseURI.toString(), username, password);
        }
        return connection;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        CredentialsAuth that = (CredentialsAuth) o;
        return Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
