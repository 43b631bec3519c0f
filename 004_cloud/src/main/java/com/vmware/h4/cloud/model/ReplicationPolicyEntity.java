/*
 * Maps a replication policy in table "replication_policy". A policy holds a unique display name,
 * numeric limits (minimum RPO, maximum instances, pinned instances, incoming) and allow flags for
 * incoming, outgoing and on-prem protections and migrations. It also holds an on-prem data cap and
 * switches for custom SLA settings, notification configuration and advanced retention rules.
 * Organisations are tied to a policy through OrgPolicyEntity rows, and toInfo converts the entity
 * into the API's ReplicationPolicyInfo, reporting only how many organisations use it.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;

import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.hibernate.validator.constraints.Length;

/**
 * Display names are unique across all policies, not per owner.
 */
@Entity
@Table(name = "replication_policy", uniqueConstraints = {
        @UniqueConstraint(name = "uk_replication_policy_display_name", columnNames = "displayName")
})
@Access(AccessType.FIELD)
public class ReplicationPolicyEntity {

    // Optimistic-lock counter maintained by JPA on every update.
    @Version
    private Long version;

    // Plain field; the @Id with property access on getId makes JPA read and write the key through
    // getId and setId, while every other column uses field access.
    private String id;

    // OrgPolicyEntity.replicationPolicy owns the link. Only persist cascades, so deleting a policy
    // does not delete its org rows. EXTRA laziness lets Hibernate answer size() with a count query
    // instead of loading every element, which toInfo relies on. The empty @OrderBy sorts by
    // OrgPolicyEntity's primary key.
    @OneToMany(mappedBy = "replicationPolicy", fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @LazyCollection(LazyCollectionOption.EXTRA)
    @OrderBy
    private Set<OrgPolicyEntity> orgs;

    // The validator rejects an empty name when validation runs, but null passes this check.
    @Length(min = 1)
    private String displayName;

    private int minRpo;
    private int maxInstances;
    private int maxPinnedInstances;
    private int maxIncoming;

    // The protection and migration flags come in parallel groups of incoming, outgoing and
    // outgoing on-prem, and each group is copied one to one into ReplicationPolicyInfo.
    private boolean allowIncomingProtections;
    private boolean allowOutgoingProtections;
    private boolean allowOutgoingOnpremProtections;

    private boolean allowIncomingMigrations;
    private boolean allowOutgoingMigrations;
    private boolean allowOutgoingOnpremMigrations;

    // Mapped as a non-null column; as a primitive it defaults to 0 when no value is supplied.
    @Column( nullable = false )
    private long onpremDataCap;

    // Read and written by two accessor pairs, isAllowCustomSlaSettings and
    // isAllowUsingCustomSlaSettings, which share this single field.
    private boolean allowCustomSlaSettings;

    private boolean allowNotificationConfiguration;

    private boolean allowAdvancedRetentionRules;

    // Used by JPA; leaves every field at its default, including a null id and null orgs.
    public ReplicationPolicyEntity() {
    }

    // The orgs collection stays null here, so toInfo reports 0 organisations until orgs are set or
    // the entity is loaded.
    public ReplicationPolicyEntity(
            String id,
            String displayName,
            int minRpo,
            int maxInstances,
            int maxPinnedInstances,
            int maxIncoming,
            boolean allowIncomingProtections,
            boolean allowOutgoingProtections,
            boolean allowOutgoingOnpremProtections,
            boolean allowIncomingMigrations,
            boolean allowOutgoingMigrations,
            boolean allowOutgoingOnpremMigrations,
            long onpremDataCap,
            boolean allowCustomSlaSettings,
            boolean allowNotificationConfiguration,
            boolean allowAdvancedRetentionRules
    ) {
        this.id = id;
        this.displayName = displayName;
        this.minRpo = minRpo;
        this.maxInstances = maxInstances;
        this.maxPinnedInstances = maxPinnedInstances;
        this.maxIncoming = maxIncoming;
        this.allowIncomingProtections = allowIncomingProtections;
        this.allowOutgoingProtections = allowOutgoingProtections;
        this.allowOutgoingOnpremProtections = allowOutgoingOnpremProtections;
        this.allowIncomingMigrations = allowIncomingMigrations;
        this.allowOutgoingMigrations = allowOutgoingMigrations;
        this.allowOutgoingOnpremMigrations = allowOutgoingOnpremMigrations;
        this.onpremDataCap = onpremDataCap;
        this.allowCustomSlaSettings = allowCustomSlaSettings;
        this.allowNotificationConfiguration = allowNotificationConfiguration;
        this.allowAdvancedRetentionRules = allowAdvancedRetentionRules;
    }

    // Property access on the key means JPA calls this getter and setId instead of touching the
    // field directly.
    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAllowIncomingProtections(boolean allowIncomingProtections) {
        this.allowIncomingProtections = allowIncomingProtections;
    }

    public void setAllowOutgoingProtections(boolean allowOutgoingProtections) {
        this.allowOutgoingProtections = allowOutgoingProtections;
    }

    public Set<OrgPolicyEntity> getOrgs() {
        return orgs;
    }

    public void setOrgs(Set<OrgPolicyEntity> orgs) {
        this.orgs = orgs;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean getAllowIncomingProtections() {
        return allowIncomingProtections;
    }

    public boolean getAllowOutgoingProtections() {
        return allowOutgoingProtections;
    }

    public boolean getAllowOutgoingOnpremProtections() {
        return allowOutgoingOnpremProtections;
    }

    public void setAllowOutgoingOnpremProtections(boolean allowOutgoingOnpremProtections) {
        this.allowOutgoingOnpremProtections = allowOutgoingOnpremProtections;
    }

    public boolean getAllowIncomingMigrations() {
        return allowIncomingMigrations;
    }

    public void setAllowIncomingMigrations(boolean allowIncomingMigrations) {
        this.allowIncomingMigrations = allowIncomingMigrations;
    }

    public boolean getAllowOutgoingMigrations() {
        return allowOutgoingMigrations;
    }

    public void setAllowOutgoingMigrations(boolean allowOutgoingMigrations) {
        this.allowOutgoingMigrations = allowOutgoingMigrations;
    }

    public boolean getAllowOutgoingOnpremMigrations() {
        return allowOutgoingOnpremMigrations;
    }

    public void setAllowOutgoingOnpremMigrations(boolean allowOutgoingOnpremMigrations) {
        this.allowOutgoingOnpremMigrations = allowOutgoingOnpremMigrations;
    }

    public int getMinRpo() {
        return minRpo;
    }

    public void setMinRpo(int minRpo) {
        this.minRpo = minRpo;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    public int getMaxPinnedInstances() {
        return maxPinnedInstances;
    }

    public void setMaxPinnedInstances(int maxPinnedInstances) {
        this.maxPinnedInstances = maxPinnedInstances;
    }

    public int getMaxIncoming() {
        return maxIncoming;
    }

    public void setMaxIncoming(int maxIncoming) {
        this.maxIncoming = maxIncoming;
    }

    public long getOnpremDataCap() {
        return onpremDataCap;
    }

    public void setOnpremDataCap(long onpremDataCap) {
        this.onpremDataCap = onpremDataCap;
    }

    // Alias of isAllowCustomSlaSettings; both return the same field.
    public boolean isAllowUsingCustomSlaSettings() {
        return allowCustomSlaSettings;
    }

    // Writes the same field as setAllowCustomSlaSettings, so the last call of either one wins.
    public void setAllowUsingCustomSlaSettings(boolean allowUsingCustomSlaSettings) {
        this.allowCustomSlaSettings = allowUsingCustomSlaSettings;
    }
    
    public boolean getAllowNotificationConfiguration() {
        return allowNotificationConfiguration;
    }

    public void setAllowNotificationConfiguration(boolean allowNotificationConfiguration) {
        this.allowNotificationConfiguration = allowNotificationConfiguration;
    }

    public boolean isAllowCustomSlaSettings() {
        return allowCustomSlaSettings;
    }

    public void setAllowCustomSlaSettings(boolean allowCustomSlaSettings) {
        this.allowCustomSlaSettings = allowCustomSlaSettings;
    }

    public boolean isAllowAdvancedRetentionRules() {
        return allowAdvancedRetentionRules;
    }

    public void setAllowAdvancedRetentionRules(boolean allowAdvancedRetentionRules) {
        this.allowAdvancedRetentionRules = allowAdvancedRetentionRules;
    }

    // Reports the organisation count rather than the organisations: a policy built with the
    // constructor and never loaded gives 0, and a loaded policy with three OrgPolicyEntity rows
    // gives 3, counted by a query thanks to EXTRA laziness. The remaining arguments are positional
    // and must follow ReplicationPolicyInfo's constructor order.
    public ReplicationPolicyInfo toInfo() {
        return new ReplicationPolicyInfo(
                id,
                displayName,
                orgs == null ? 0 : orgs.size(),
                minRpo,
                maxInstances,
                maxPinnedInstances,
                maxIncoming,
                allowIncomingProtections,
                allowOutgoingProtections,
                allowOutgoingOnpremProtections,
                allowIncomingMigrations,
                allowOutgoingMigrations,
                allowOutgoingOnpremMigrations,
                onpremDataCap,
                allowCustomSlaSettings,
                allowNotificationConfiguration,
                allowAdvancedRetentionRules
        );
    }

    // Leaves out orgs, so printing a policy never loads its lazy organisation collection.
    @Override
    public String toString() {
        return "ReplicationPolicyEntity{" +
                "version=" + version +
                ", id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", minRpo=" + minRpo +
                ", maxInstances=" + maxInstances +
                ", maxPinnedInstances=" + maxPinnedInstances +
                ", maxIncoming=" + maxIncoming +
                ", allowIncomingProtections=" + allowIncomingProtections +
                ", allowOutgoingProtections=" + allowOutgoingProtections +
                ", allowOutgoingOnpremProtections=" + allowOutgoingOnpremProtections +
                ", allowIncomingMigrations=" + allowIncomingMigrations +
                ", allowOutgoingMigrations=" + allowOutgoingMigrations +
                ", allowOutgoingOnpremMigrations=" + allowOutgoingOnpremMigrations +
                ", onpremDataCap=" + onpremDataCap +
                ", allowCustomSlaSettings=" + allowCustomSlaSettings +
                ", allowNotificationConfiguration=" + allowNotificationConfiguration +
                ", allowAdvancedRetentionRules=" + allowAdvancedRetentionRules +
                '}';
    }
}
