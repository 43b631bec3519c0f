// Stand-in for the traffic proxy's route object: what a client may reach through a hop (a replication group or the API).
package com.vmware.hbr.proxy.auth;

public abstract class Obj {

    /** The text form of the object in the proxy's route map, e.g. "group:ID" or "api:METHOD:PATH". */
    public abstract String key();

    public static Obj parse(String key) {
        String[] parts = key.split(":", 3);
        if ("group".equals(parts[0]) && parts.length == 2) {
            return new Group(parts[1]);
        }
        if ("api".equals(parts[0]) && parts.length == 3) {
            return new Api(parts[1], parts[2]);
        }
        throw new IllegalArgumentException("Unknown route object " + key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Obj && key().equals(((Obj) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return key();
    }
}
