/*
 * JPA entity linking one org, by name, to a set of SLA profiles through the org_sla_profiles_link
 * join table. The add and remove methods update both sides of the many-to-many link and compare
 * profiles by id rather than by object identity, so two loaded copies of one profile count as the
 * same.
 */
package com.vmware.h4.cloud.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "org_sla_profile")
@Access(AccessType.FIELD)
public class OrgSlaProfileEntity {

    @Id
    @Column(length = 256)
    private String org;

    /**
     * Persist and merge cascade from the org to its profiles, so saving an org also saves newly
     * linked profiles; removal does not cascade.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinTable(name = "org_sla_profiles_link",
            joinColumns = @JoinColumn(name = "org"),
            inverseJoinColumns = @JoinColumn(name = "id")
    )
    private Set<SlaProfileEntity> slaProfiles = new HashSet<SlaProfileEntity>();

    public OrgSlaProfileEntity() { }

    public OrgSlaProfileEntity(String org) {
        this.org = org;
    }

    /**
     * Property access here applies the length check to the org id, so an empty name fails
     * validation.
     */
    @Id
    @Access(AccessType.PROPERTY)
    @Length(min = 1)
    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public Set<SlaProfileEntity> getSlaProfiles() {
        return slaProfiles;
    }

    public void setSlaProfiles(Set<SlaProfileEntity> slaProfiles) {
        this.slaProfiles = slaProfiles;
    }

    public void addSlaProfile(SlaProfileEntity slaProfile) {
        // Matching by id keeps a second instance with the same id out of the set, and the
        // back-reference on the profile is set only for a new link.
        boolean isAdded = slaProfiles.stream().anyMatch(p -> p.getId().equals(slaProfile.getId()));
        if (!isAdded) {
            slaProfiles.add(slaProfile);
            slaProfile.addOrg(this);
        }
    }

    public void removeSlaProfile(SlaProfileEntity slaProfile) {
        // Removes by id, then also drops this org from the profile's side of the link.
        slaProfiles.removeIf(p -> p.getId().equals(slaProfile.getId()));
        slaProfile.removeOrg(this);
    }

    @Override
    public String toString() {
        return "OrgSlaProfileEntity{" +
                ", org='" + org + '\'' +
                ", slaProfiles='" + slaProfiles.size() + '\'' +
                '}';
    }
}
