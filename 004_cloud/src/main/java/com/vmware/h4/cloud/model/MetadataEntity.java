/*
 * Stores one metadata entry as values embedded in the owning entity and rebuilds the API
 * MetadataValue from them; only the key has a getter.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class MetadataEntity {

    private String key;
    private MetadataValue.MetadataAccess access;
    private MetadataValue.MetadataType type;
    /**
     * The value column holds up to 2048 characters.
     */
    @Column(length = 2048)
    private String value;

    public MetadataEntity() {
    }

    public MetadataEntity(MetadataValue metadata) {
        this.key = metadata.key;
        this.access = metadata.access;
        this.type = metadata.type;
        this.value = metadata.value;
    }

    public String getKey() {
        return key;
    }

    public MetadataValue toMetadataValue() {
        return new MetadataValue(key, access, type, value);
    }

}
