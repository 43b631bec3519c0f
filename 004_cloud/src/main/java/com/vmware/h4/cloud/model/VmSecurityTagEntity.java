/*
 * Stores one security tag name per row in the vmsecuritytag table and converts between that row
 * and the VmSecurityTag API model. Each row must belong to a VmReplicationEntity through a
 * required many-to-one link.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A backend vm security tag entity object, which is related to VmReplicationEntity.
 */
@Entity
@Table(name = "vmsecuritytag")
public class VmSecurityTagEntity {

    /**
     * The key comes from the database sequence vmsecuritytag_id_seq through the named generator,
     * and neither constructor sets it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vmsecuritytag_seq_gen")
    @SequenceGenerator(name = "vmsecuritytag_seq_gen", sequenceName = "vmsecuritytag_id_seq")
    private int id;

    private String tagName;

    /**
     * The replication is loaded lazily, and its join column is not nullable, so every stored tag
     * must reference a replication.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            foreignKey = @ForeignKey(name = "fk_vmsecuritytag_replication"),
            nullable = false)
    private VmReplicationEntity replication;

    public VmSecurityTagEntity() {
    }

    /**
     * Copies only the tag name and links the owning replication; a null vmSecurityTag throws
     * NullPointerException.
     */
    public VmSecurityTagEntity(VmSecurityTag vmSecurityTag, VmReplicationEntity vmReplication) {
        this.tagName = vmSecurityTag.tagName;
        this.replication = vmReplication;
    }

    public VmReplicationEntity getReplication() {
        return replication;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Builds a new API object from the stored name on every call.
     */
    public VmSecurityTag getVmSecurityTag() {
        return new VmSecurityTag(tagName);
    }
}
