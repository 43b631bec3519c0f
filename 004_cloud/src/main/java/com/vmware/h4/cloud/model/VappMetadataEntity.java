/*
 * Stores one metadata entry for a vApp replication. The value sits in an embedded MetadataEntity
 * built from an API MetadataValue. The unique constraint allows a given key only once per
 * replication. update swaps in a new embedded value and keeps the row and its parent, and
 * toMetadataValue converts back to the API form.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Persistence;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A second entry with the same key for the same replication is rejected by the database.
 */
@Entity
@Table(name = "vappmetadata", uniqueConstraints = {
        @UniqueConstraint(name = "uk_vapp_metadata_key", columnNames = {
                "key", "replication_id"
        })
})
public class VappMetadataEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vapp_metadata_seq_gen")
    @SequenceGenerator(name = "vapp_metadata_seq_gen", sequenceName = "vapp_metadata_id_seq")
    private int id;

    @Embedded
    private MetadataEntity metadata;

    // Owning side of the link to the replication. It is loaded lazily and must be set, since the
    // column is not nullable.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_metadata_replication"), nullable = false)
    private VAppReplicationEntity replication;

    public VappMetadataEntity() {
        // for hibernate
    }

    public VappMetadataEntity(MetadataValue metadata, VAppReplicationEntity replication) {
        this.metadata = new MetadataEntity(metadata);
        this.replication = replication;
    }

    // Replaces the whole embedded value rather than changing it field by field. The id and the
    // replication stay the same.
    public void update(MetadataValue metadata) {
        this.metadata = new MetadataEntity(metadata);
    }

    public int getId() {
        return id;
    }

    public MetadataEntity getMetadata() {
        return metadata;
    }

    public VAppReplicationEntity getReplication() {
        return replication;
    }

    // Delegates to the embedded value, so it needs metadata to be set.
    public MetadataValue toMetadataValue() {
        return metadata.toMetadataValue();
    }

    // Prints the whole parent replication only when it is already loaded. The parent's toString does not
    // print metadata back, so there is no loop.
    @Override
    public String toString() {
        return "VappMetadataEntity{" +
                "id=" + id +
                ", metadata=" + metadata +
                ", replication=" + (replication == null || Persistence.getPersistenceUtil().isLoaded(replication)
                        ? replication : "<not loaded>") +
                '}';
    }
}
