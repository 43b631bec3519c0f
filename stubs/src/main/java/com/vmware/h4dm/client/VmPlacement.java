// Stand-in for the data mover client library's VmPlacement: where the data mover creates the migrated VM.
package com.vmware.h4dm.client;

public class VmPlacement {
    public final String vimId;
    public final String folder;
    public final String resourcePool;
    public final String host;
    public final String datastore;

    public VmPlacement(String vimId, String folder, String resourcePool, String host, String datastore) {
        this.vimId = vimId;
        this.folder = folder;
        this.resourcePool = resourcePool;
        this.host = host;
        this.datastore = datastore;
    }
}
