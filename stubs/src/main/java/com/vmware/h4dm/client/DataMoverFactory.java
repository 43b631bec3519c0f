// Stand-in for the data mover client library's DataMoverFactory: hands out clients of the in-memory data mover
// at the settings' base URI, presenting the client secret it was made with.
package com.vmware.h4dm.client;

import com.vmware.resource.ResourceFactory;

public class DataMoverFactory implements ResourceFactory<DataMoverClient, DataMoverSettings> {

    private final String secret;

    public DataMoverFactory(String secret) {
        this.secret = secret;
    }

    @Override
    public DataMoverClient acquire(DataMoverSettings settings) {
        DataMoverClient client = new DataMoverClient(settings.baseURI);
        client.checkSecret(secret == null || secret.isEmpty() ? null : secret);
        return client;
    }
}
