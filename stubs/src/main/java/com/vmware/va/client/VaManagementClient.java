// Stand-in for the appliance management client: the appliance settings calls (network, NTP, SSH, upgrade) a
// service's REST client makes on the appliance it talks to.
package com.vmware.va.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.rest.client.json.RestClient;
import com.vmware.va.net.AdapterInfo;

import java.util.List;

public class VaManagementClient {
    private static final TypeReference<List<AdapterInfo>> LIST_OF_ADAPTERS = new TypeReference<List<AdapterInfo>>() {
    };

    protected final RestClient client;
    protected final TaskDeserializerFactory taskDeserializerFactory;

    public VaManagementClient(RestClient client, TaskDeserializerFactory taskDeserializerFactory) {
        this.client = client;
        this.taskDeserializerFactory = taskDeserializerFactory;
    }

    /** The appliance's network interfaces (GET /config/network/nics). */
    public List<AdapterInfo> getNics() {
        return client.get("/config/network/nics", LIST_OF_ADAPTERS);
    }
}
