/*
 * Base JPA entity for peer sites. Every subclass shares the single peer table, and rows are told
 * apart by the type_id discriminator, keyed by site name and versioned for optimistic locking.
 */
package com.vmware.h4.cloud.peer;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

@Entity
@Table(name = "peer", uniqueConstraints = {
        @UniqueConstraint(name = "uk_peer_thumbprint", columnNames = {"certThumbprint"})
})
@Access(AccessType.FIELD)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type_id", discriminatorType = DiscriminatorType.STRING, columnDefinition = "VARCHAR(10)")
public abstract class AbstractSiteEntity {

    // This field is mapped read-only onto the discriminator column so code can see a row's
    // subtype. JPA writes that column from the subclass discriminator, not from this field.
    @Column(name = "type_id", updatable = false, insertable = false)
    private String typeid;
    private String site;
    private String description;

    // JPA increments this counter on each update, so a write based on a stale copy fails instead
    // of overwriting.
    @Version
    private Long version;

    public AbstractSiteEntity() {
    }

    public AbstractSiteEntity(String site, String description) {
        this.site = site;
        this.description = description;
    }

    // The id uses property access, so JPA reads and writes the key through getSite and setSite
    // while the other fields use field access.
    @Id
    @Access(AccessType.PROPERTY)
    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTypeid() {
        return typeid;
    }
}
