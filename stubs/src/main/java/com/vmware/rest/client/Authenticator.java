// Stand-in for the REST client library's Authenticator: signs a freshly built client in (login) and out (logout).
// The base class does nothing; subclasses log in through the client they are given.
package com.vmware.rest.client;

public class Authenticator {

    /** Called by the factory right after a client is built; returns the client to use from then on. */
    public AbstractRestClient login(AbstractRestClient connection) {
        return connection;
    }

    /** Called when an acquired client is closed. */
    public void logout(AbstractRestClient connection) {
    }

    /** Authenticators of the same class with equal own fields are equal (subclasses add their fields). */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
