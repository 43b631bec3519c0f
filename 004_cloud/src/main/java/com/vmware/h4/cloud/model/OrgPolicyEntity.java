/*
 * Links an organization, by name, to one ReplicationPolicyEntity through a required foreign key,
 * with a version column for optimistic locking. The org name is the primary key, so each org can
 * hold at most one policy row.
 */
package com.vmware.h4.cloud.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "org_policy")
@Access(AccessType.FIELD)
public class OrgPolicyEntity {

    /**
     * Checked and incremented by JPA on each update. A concurrent change to the same row causes
     * the stale write to fail with an optimistic lock error.
     */
    @Version
    private Long version;

    /**
     * The join column is NOT NULL, so a policy must be set before the row is saved. No fetch type
     * is given, so it is loaded eagerly, the JPA default for many-to-one.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_rep_policy"), nullable = false)
    private ReplicationPolicyEntity replicationPolicy;

    @Column(length = 256)
    private String org;

    public OrgPolicyEntity() {
    }

    public OrgPolicyEntity(String org, ReplicationPolicyEntity replicationPolicy) {
        this.org = org;
        this.replicationPolicy = replicationPolicy;
    }

    @Id
    @Access(AccessType.PROPERTY)
    @Length(min = 1)
    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public ReplicationPolicyEntity getReplicationPolicy() {
        return replicationPolicy;
    }

    public void setReplicationPolicy(ReplicationPolicyEntity replicationPolicy) {
        this.replicationPolicy = replicationPolicy;
    }

    @Override
    public String toString() {
        // Prints only the policy's id instead of the whole policy. This calls
        // replicationPolicy.getId(), so replicationPolicy must be set before toString is called.
        return "OrgPolicyEntity{" +
                "version=" + version +
                ", org='" + org + '\'' +
                ", replicationPolicyId='" + replicationPolicy.getId() + '\'' +
                '}';
    }
}
