// Stand-in for the traffic proxy's route object for one replication group.
package com.vmware.hbr.proxy.auth;

public class Group extends Obj {
    private final String id;

    public Group(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String key() {
        return "group:" + id;
    }
}
