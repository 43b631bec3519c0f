/*
 * JPA entity for an SLA profile. It holds RPO, connection type, quiescing, initial sync time and
 * an ordered list of retention rules, and it is linked to orgs and to VM replications. The
 * constructor turns an API RetentionPolicy into owned RetentionRuleEntity rows, and toProfile
 * turns them back into an API SlaProfile together with org and replication counts. Retention rules
 * are owned and cascaded from here. Orgs and replications are inverse sides, so their links are
 * persisted from the other entities.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.RetentionRule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.validator.constraints.Length;

/**
 * displayName must be unique across profiles. An insert or update that repeats one breaks the
 * constraint named in SqlConst.
 */
@Entity
@Table(name = "sla_profile",
        uniqueConstraints = {@UniqueConstraint(name = SqlConst.UK_PROFILE_DISPLAY_NAME, columnNames = {
                "displayName",
        })})
@Access(AccessType.FIELD)
public class SlaProfileEntity {
    // Version column for optimistic locking. A concurrent update of a stale copy fails instead of
    // silently overwriting.
    @Version
    @SuppressWarnings("unused")
    private Long version;

    @javax.persistence.Id
    private String id;

    // Rules are loaded eagerly and every operation cascades to them. A rule removed from this list
    // is deleted. @OrderBy without a value sorts them by their primary key.
    @OneToMany(fetch = FetchType.EAGER, cascade = {CascadeType.ALL}, orphanRemoval = true)
    @JoinColumn(name = "profileId", foreignKey = @ForeignKey(name = "fk_retentionrules"))
    @OrderBy
    private List<RetentionRuleEntity> retentionRules = new ArrayList<>();

    // A profile with an empty display name is rejected by bean validation.
    @Length(min = 1)
    private String displayName;

    private String description;

    private int rpo;

    @Enumerated(EnumType.STRING)
    private LwdConnectionType dataConnectionType;

    private boolean quiesced;

    private long initialSyncTime;

    // Inverse side of the join kept by OrgSlaProfileEntity.slaProfiles. Changing only this set
    // does not write the association.
    @ManyToMany(mappedBy = "slaProfiles")
    private Set<OrgSlaProfileEntity> orgs = new LinkedHashSet<>();

    // Inverse side: VmReplicationEntity.slaProfile owns the foreign key.
    @OneToMany(mappedBy = "slaProfile")
    private List<VmReplicationEntity> replications = new ArrayList<>();

    public SlaProfileEntity() {
    }

    public SlaProfileEntity(
            String id,
            String displayName,
            String description,
            int rpo,
            LwdConnectionType dataConnectionType,
            boolean quiesced,
            RetentionPolicy retentionPolicy,
            long initialSyncTime) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.rpo = rpo;
        this.dataConnectionType = dataConnectionType;
        this.quiesced = quiesced;
        // With a null policy, the field keeps its initial empty list, so the profile has no
        // retention rules.
        if (retentionPolicy != null) {
            this.retentionRules = retentionPolicy.rules.stream()
                    .map(r -> new RetentionRuleEntity(r.numberOfInstances, r.distance))
                    .collect(Collectors.toList());
        }
        this.initialSyncTime = initialSyncTime;
    }

    // Marks the id for JPA with property access, through this getter and setId.
    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<RetentionRuleEntity> getRetentionRules() {
        return retentionRules;
    }

    public void setRetentionRules(List<RetentionRuleEntity> retentionRules) {
        this.retentionRules = retentionRules;
    }

    public int getRpo() {
        return rpo;
    }

    public void setRpo(int rpo) {
        this.rpo = rpo;
    }

    public LwdConnectionType getDataConnectionType() {
        return dataConnectionType;
    }

    public void setDataConnectionType(LwdConnectionType dataConnectionType) {
        this.dataConnectionType = dataConnectionType;
    }

    public boolean isQuiesced() {
        return quiesced;
    }

    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }

    public long getInitialSyncTime() {
        return initialSyncTime;
    }

    public void setInitialSyncTime(long initialSyncTime) {
        this.initialSyncTime = initialSyncTime;
    }

    public Set<OrgSlaProfileEntity> getOrgs() {
        return orgs;
    }

    public void setOrgs(Set<OrgSlaProfileEntity> orgs) {
        this.orgs = orgs;
    }

    // Updates only this in-memory inverse set. Persisting the link needs the org entity's side as
    // well.
    public void addOrg(OrgSlaProfileEntity org) {
        this.orgs.add(org);
    }

    public void removeOrg(OrgSlaProfileEntity org) {
        // Matches by org name ignoring case, so removing an entry for "org1" also drops one stored
        // as "ORG1". Every match is removed, not only the first.
        this.orgs.removeIf(p -> p.getOrg().equalsIgnoreCase(org.getOrg()));
    }

    // The org count comes from the size of the orgs set. The replication count is supplied by the
    // caller because this entity does not count its replications itself. Each stored rule is
    // copied into an API RetentionRule, in list order.
    public SlaProfile toProfile(int replications) {
        int orgs = this.getOrgs().size();
        final RetentionPolicy policy = new RetentionPolicy(
                this.retentionRules.stream().map(r -> new RetentionRule(r.getNumberOfInstances(), r.getDistance())).collect(Collectors.toList())
        );
        return new SlaProfile(
                this.id,
                this.displayName,
                this.description,
                this.rpo,
                this.dataConnectionType,
                this.quiesced,
                policy,
                this.initialSyncTime,
                orgs,
                replications);
    }

    @Override
    public String toString() {
        // Includes orgs and replications, which are lazy by JPA default, so printing can load them
        // from the database.
        return "SlaProfileEntity{" +
                "version=" + version +
                ", id='" + id + '\'' +
                ", retentionRules=" + retentionRules +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", quiesced=" + quiesced +
                ", initialSyncTime=" + initialSyncTime +
                ", orgs=" + orgs +
                ", replications=" + replications +
                '}';
    }
}
